/*
 * Drives the DS helper functions against VFSUnix, once through a DataSourcePool and once directly.
 * Covers writing, reading, metadata, listing, existence checks, unknown source ids, recursive
 * delete next to a symbolic link, and a writer that fails midway.
 */
package std.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import std.None;
import std.Result;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.VFSUnix;

public class DataSourcePoolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localFilesThroughThePool() throws Exception {
        DataSourcePool pool = DataSourcePool.create(new VFSUnix("local", tmp.getRoot()));
        Id file = Id.create("local", "dir", "note.txt");
        byte[] text = "hello".getBytes(StandardCharsets.UTF_8);

        // The writer callback streams the bytes and returns a Result. The file lands under dir/ in
        // the temporary root.
        Result<None, DSErr> written = DS.write(pool, file, out -> {
            out.write(text);
            return Result.none();
        });
        assertTrue(written.isOk());
        assertTrue(new File(tmp.getRoot(), "dir/note.txt").isFile());
        assertArrayEquals(text, DS.readBytes(pool, file).get());

        DTO dto = DS.get(pool, file).get();
        // "hello" is 5 UTF-8 bytes, so the blob size is 5; the DTO also exposes the backing local
        // file.
        assertEquals(Long.valueOf(5), dto.get(DTBlobSize.class).get());
        assertEquals(new File(tmp.getRoot(), "dir/note.txt"), dto.get(DTLocalFile.class).get());
        // Only the directory dir sits in the root, and its readable name is dir.
        List<DTO> root = DS.list(pool, Id.createEmpty("local")).get();
        assertEquals(1, root.size());
        assertEquals(DTEntryType.EntryType.Directory, root.get(0).get(DTEntryType.class).get());
        assertEquals("dir", DS.getReadableName(root.get(0)));

        assertFalse(DS.exists(pool, Id.create("local", "dir", "missing")).get());
        // An id for a source the pool does not hold, here "other", fails with ResourceNotFound.
        assertEquals(DSErr.DSErrType.ResourceNotFound, DS.read(pool, Id.create("other", "x"), in -> Result.none()).getErr().getType());
        File kept = new File(tmp.getRoot(), "kept/photo.jpg");
        assertTrue(kept.getParentFile().mkdir() && kept.createNewFile());
        // dir/link points at a directory outside dir. Deleting dir removes the link but leaves the
        // file behind it.
        Files.createSymbolicLink(new File(tmp.getRoot(), "dir/link").toPath(), kept.getParentFile().toPath());
        assertTrue(DS.delete(pool, Id.create("local", "dir")).isOk());
        assertFalse(new File(tmp.getRoot(), "dir").exists());
        assertTrue(kept.isFile());
    }

    @Test
    public void failedWriterLeavesTheOldContent() {
        VFSUnix vfs = new VFSUnix("local", tmp.getRoot());
        Path p = Path.create("a.txt");
        assertTrue(DS.write(vfs, p, new byte[]{1, 2}).isOk());
        // The writer emits one byte and then returns an error, and the stored content is expected
        // to stay {1, 2}.
        Result<None, DSErr> failed = DS.write(vfs, p, out -> {
            out.write(9);
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "half"));
        });
        assertTrue(failed.hasErr());
        assertArrayEquals(new byte[]{1, 2}, DS.readBytes(vfs, p).get());
    }
}
