/*
 * Tests the file-transaction log and the root-directory lock on a temporary root.
 * TransactionManager needs the files made by FLTManager.createAndOrCheckWdyFiles before it can
 * open; its log is read newest first and popped in stack order. FileLockManager locks the root
 * that contains its path, and refuses a second lock, a path outside all roots and nested roots.
 */
package std.datasource.implementations.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

public class FltTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transactionLogPushesPeeksAndPopsInStackOrder() throws Exception {
        Path root = Path.fromFile(tmp.getRoot());
        List<Path> roots = Collections.singletonList(root);
        assertTrue(FLTManager.createAndOrCheckWdyFiles(root).get());
        // The manager is opened for a path inside the root rather than the root itself.
        TransactionManager log = new TransactionManager(Path.createChild(root, "a"), roots);
        File a = new File(tmp.getRoot(), "a.txt");
        // The second path has a subdirectory and a non-ASCII name, and it is expected back
        // unchanged from the log.
        File b = new File(tmp.getRoot(), "b/ü.txt");
        log.pushTransaction(Transaction.create(a));
        log.pushTransaction(Transaction.move(a, b));

        assertEquals(Transaction.FileOperation.MOVE, log.peekTransaction().getFileOperation());
        // peekAllTransactions returns the newest first: the move to b, then the create of a.
        Transaction[] all = log.peekAllTransactions();
        assertEquals(2, all.length);
        assertEquals(b, all[0].getPathTo());
        assertEquals(a, all[1].getPathFrom());

        Transaction popped = log.popTransaction();
        assertEquals(b, popped.getPathTo());
        // The reverse of a create is a delete.
        assertEquals(Transaction.FileOperation.DELETE, log.popTransaction().getReverseTransaction().getFileOperation());
        // Popping an empty log returns Transaction.NONE.
        assertEquals(Transaction.NONE, log.popTransaction());
        log.destroy();
    }

    @Test
    public void pushAfterPeekingAppendsToTheLog() throws Exception {
        Path root = Path.fromFile(tmp.getRoot());
        assertTrue(FLTManager.createAndOrCheckWdyFiles(root).get());
        TransactionManager log = new TransactionManager(root, Collections.singletonList(root));
        File a = new File(tmp.getRoot(), "a.txt");
        File b = new File(tmp.getRoot(), "b.txt");
        log.pushTransaction(Transaction.create(a));
        // Pushes made between peeks still append to the log, and all three come back newest first.
        log.peekTransaction();
        log.pushTransaction(Transaction.move(a, b));
        log.peekAllTransactions();
        log.pushTransaction(Transaction.delete(b));

        Transaction[] all = log.peekAllTransactions();
        assertEquals(3, all.length);
        assertEquals(Transaction.FileOperation.DELETE, all[0].getFileOperation());
        assertEquals(b, all[1].getPathTo());
        assertEquals(a, all[2].getPathFrom());
        log.destroy();
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void aLogThatCannotBeOpenedIsRefused() throws Exception {
        Path root = Path.fromFile(tmp.getRoot());
        // No wdy files were created, so opening the log fails with FileNotFoundException.
        new TransactionManager(root, Collections.singletonList(root));
    }

    @Test
    public void lockRootDirLocksOncePerProcessAndNeedsARoot() throws Exception {
        Path root = Path.fromFile(tmp.getRoot());
        List<Path> roots = Collections.singletonList(root);
        FileLockManager first = new FileLockManager(Path.createChild(root, "x"), roots);
        assertTrue(first.lockRootDir().get());
        // Locking writes tmp/.wdylock under the root, even though the manager was made for the
        // child x.
        assertTrue(new File(tmp.getRoot(), "tmp/.wdylock").isFile());

        // A second manager on the same root is refused with ResourceLocked until the first one
        // releases.
        Result<Boolean, DSErr> second = new FileLockManager(root, roots).lockRootDir();
        assertEquals(DSErr.DSErrType.ResourceLocked, second.getErr().getType());
        first.releaseRootDir();
        FileLockManager third = new FileLockManager(root, roots);
        assertTrue(third.lockRootDir().get());
        third.releaseRootDir();

        // A path under none of the roots gets no lock, which is reported as
        // UnsupportedIsolationLevel.
        Result<Boolean, DSErr> noRoot = new FileLockManager(Path.create("elsewhere"), roots).lockRootDir();
        assertEquals(DSErr.DSErrType.UnsupportedIsolationLevel, noRoot.getErr().getType());
    }

    @Test(expected = FLTManager.RootNotUniqueException.class)
    public void nestedRootsAreRefused() throws Exception {
        Path root = Path.fromFile(tmp.getRoot());
        // root and root/a are nested, so the constructor throws RootNotUniqueException.
        new FileLockManager(Path.createChild(root, "a", "b"), java.util.Arrays.asList(root, Path.createChild(root, "a")));
    }
}
