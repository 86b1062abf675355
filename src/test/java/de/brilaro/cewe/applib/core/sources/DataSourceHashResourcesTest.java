/*
 * Checks a store of resources that are addressed by their MD5 hash. Ids are created from a hash, a
 * size and a file name. A provider in JUST_DOWNLOAD mode fetches content that has no local copy
 * through the download function given to the constructor, which here serves bytes from the cloud
 * map. getLocalFile and getLocalId then report the stored local file. The tests cover a successful
 * download, content whose hash does not match its id being dropped, and a linked local file being
 * used in place of a download until that file is emptied.
 */
package de.brilaro.cewe.applib.core.sources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import io.ByteProgress;
import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

public class DataSourceHashResourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * In-memory content keyed by MD5 hex string. download serves from this map, and each test
     * fills it before the provider runs.
     */
    private final Map<String, byte[]> cloud = new HashMap<>();

    /**
     * Writes the bytes stored under md5 to out. An unknown hash yields ResourceNotFound, and a
     * failed write becomes DSErr.auto of the IOException. This method is passed to the store as
     * its downloader.
     */
    private Result<None, DSErr> download(String md5, OutputStream out) {
        byte[] data = cloud.get(md5);
        if (data == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, md5));
        }
        try {
            out.write(data);
        } catch (IOException e) {
            return Result.err(DSErr.auto(e));
        }
        return Result.none();
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 makes the digest a positive number. %032x pads the result with zeros to 32
        // lowercase hex digits, because BigInteger drops leading zeros: a digest that starts with
        // byte 0x0f would otherwise print as 31 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Never reports an interruption and ignores progress, so downloadResources always runs to the
     * end.
     */
    private static final Progress<ByteProgress> NO_PROGRESS = new Progress<ByteProgress>() {
        @Override
        public boolean isInterrupted() {
            return false;
        }

        @Override
        public void publishProgress(ByteProgress progress) {
        }
    };

    @Test
    public void downloadsMissingResourcesAndMapsThemToLocalFiles() throws Exception {
        DataSourceHashResources hrs = new DataSourceHashResources(tmp.newFolder("hr"), this::download);
        byte[] photo = "photo content".getBytes(StandardCharsets.UTF_8);
        cloud.put(md5(photo), photo);
        Id id = hrs.createMD5Id(md5(photo), photo.length, "IMG_1.jpg");
        // Nothing is stored locally yet, so getLocalFile fails and getLocalId returns the hash id
        // unchanged.
        assertTrue(hrs.getLocalFile(id).isErr());
        assertEquals(id, DataSourceHashResources.getLocalId(id));

        hrs.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, Arrays.asList(id)).downloadResources(NO_PROGRESS);

        File local = hrs.getLocalFile(id).get();
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
        // Once the file exists, getLocalId resolves to a VFSUnix id for that file under the
        // default VFS id.
        assertEquals(VFSUnix.createFromFile(VFS.ID_DEFAULT, local), DataSourceHashResources.getLocalId(id));
    }

    @Test
    public void contentNotMatchingItsHashIsDropped() throws Exception {
        DataSourceHashResources hrs = new DataSourceHashResources(tmp.newFolder("hr"), this::download);
        byte[] photo = "photo content".getBytes(StandardCharsets.UTF_8);
        // The cloud returns the photo's bytes under the hash of different content, so the
        // downloaded bytes do not match the hash the id claims.
        String claimed = md5("other content".getBytes(StandardCharsets.UTF_8));
        cloud.put(claimed, photo);
        Id id = hrs.createMD5Id(claimed, photo.length, "IMG_2.jpg");

        hrs.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, Arrays.asList(id)).downloadResources(NO_PROGRESS);

        assertTrue(hrs.getLocalFile(id).isErr());
    }

    @Test
    public void aLinkedFileIsUsedAndNotDownloaded() throws Exception {
        DataSourceHashResources hrs = new DataSourceHashResources(tmp.newFolder("hr"), this::download);
        byte[] photo = "gallery photo".getBytes(StandardCharsets.UTF_8);
        File gallery = tmp.newFile("gallery.jpg");
        try (OutputStream out = new FileOutputStream(gallery)) {
            out.write(photo);
        }
        cloud.put(md5(photo), photo);
        Id id = hrs.createMD5Id(md5(photo), photo.length, "gallery.jpg");
        // Links the hash to the gallery file, so the provider has a local copy to use and is
        // expected to skip the download.
        hrs.updateLink(md5(photo), gallery);

        hrs.createProvider(DataSourceHashResources.HRMode.JUST_DOWNLOAD, Arrays.asList(id)).downloadResources(NO_PROGRESS);

        assertEquals(gallery.getAbsoluteFile(), hrs.getLocalFile(id).get());
        // an emptied linked file no longer counts
        new FileOutputStream(gallery).close();
        // After the file is truncated to zero bytes, the link no longer produces a local file.
        assertFalse(hrs.getLocalFile(id).isOk());
    }
}
