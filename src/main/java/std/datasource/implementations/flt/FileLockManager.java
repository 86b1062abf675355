package std.datasource.implementations.flt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

@SuppressWarnings("Duplicates")
public class FileLockManager extends FLTManager {

    protected final static String WDY_LOCK_FILE = ".wdylock";

    private FileChannel channel;
    private FileLock    lock;
    private Path        rootLockDir;


    /**
     * @param rootPath  current root path
     * @throws RootNotUniqueException thrown whenever two TransactionRoots are nested
     */
    public FileLockManager(Path rootPath, List<Path> mTransactionsRoots) throws RootNotUniqueException {
        wdyFileStr = WDY_LOCK_FILE;
        this.rootPath = rootPath;
        this.mTransactionsRoots = mTransactionsRoots;
        // Resolved once here. It is null when no root contains rootPath, and then every
        // lockRootDir call fails with UnsupportedIsolationLevel.
        rootLockDir = getNextTransactionRoot(this.rootPath, mTransactionsRoots);
    }

    /**
     * locks the Root Directory, thus making it accessible just for this process<br>
     * should only be called internally on a transaction's begin call
     *
     * @return true if the directory could be locked
     */
    public Result<Boolean, DSErr> lockRootDir() {
        Result<Boolean, DSErr> result = Result.ok(true);
        /*
            if there's a root dir specified ...
         */
        if (rootLockDir != null) {
            /*
                get or create the WDY_LOCK_FILE
             */
            createAndOrCheckWdyFile(rootLockDir, WDY_LOCK_FILE);
            // This is the file just created, because the constructor set wdyFileStr to
            // WDY_LOCK_FILE.
            File tmp = getWdyFile(rootLockDir);
            if (tmp != null) {
                try {
                    // Opened "rw" because an exclusive FileChannel.lock needs a writable channel.
                    // A read-only channel throws NonWritableChannelException.
                    channel = new RandomAccessFile(tmp, "rw").getChannel();
                    if (channel != null) {
                        /*
                            try to lock the file
                            thread will wait until lock becomes available
                         */
                        try {
                            // Blocks until no other process holds the lock. The lock belongs to
                            // the whole JVM, so an overlapping lock from this JVM, including a
                            // repeated call here, throws OverlappingFileLockException instead of
                            // waiting.
                            lock = channel.lock();
                        } catch (AsynchronousCloseException | NonWritableChannelException e) {
                            /*
                                fatal channel error -> throw corresponding INTERNAL error
                             */
                            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
                        } catch (ClosedChannelException e) {
                            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
                        } catch (FileLockInterruptionException | OverlappingFileLockException e) {
                            /*
                                although the statement said locking "can last for a significant amount of time"
                                you gotta wait forever
                             */
                            return Result.err(new DSErr(DSErr.DSErrType.ResourceLocked, e));
                        } catch (IOException e) {
                            return Result.err(DS.mapDSErr(e, "failed while trying to lock the channel of file " + tmp));
                        }
                    } else {
                        return Result.err(new DSErr(DSErr.DSErrType.ChannelError, "couldn't open channel for RAF"));
                    }
                } catch (FileNotFoundException e) {
                    return Result.err(new DSErr(DSErr.DSErrType.ChannelError, "lock file not found", e));
                }
            } else {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "lock file not found"));
            }
        } else {
            return Result.err(new DSErr(
                    DSErr.DSErrType.UnsupportedIsolationLevel,
                    "no root directory specified which is needed for isolation level serializable"
            ));
        }
        // Only reached after the lock was acquired; every failure returns early.
        return result;
    }

    /**
     * after calling this with an existing channel/fileLock the directory is accessible for everyone again
     * @throws IOException  will be thrown by lock.release() or channel.close()
     */
    public void releaseRootDir() throws IOException {
        // Either field may be null if lockRootDir stopped before setting it. The lock is released
        // before its channel is closed.
        if (lock != null) {
            lock.release();
        }
        if (channel != null) {
            channel.close();
        }
    }



    /**
     * @return  the Root, which corresponds to the currently handled transaction
     */
    public Path getRootLockDir() {
        return rootLockDir;
    }



    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Last-resort release when the manager is collected without releaseRootDir.
        releaseRootDir();
    }



}
