package de.brilaro.cewe.applib.core.sources;

import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import io.ByteProgress;
import std.None;
import std.Result;
import std.concurrent.Progress;
import std.datasource.DSErr;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.VFSUnix;

/**
 * Hash resources: the photos of a project named by the MD5 of their content ("hr" ids of the form
 * {@code hr:/<size>/<md5>/<name>}), so a project synchronized between devices finds its photos on
 * each device. A hash is linked to a local file, either a file that already has that content (for
 * instance the photo in the gallery) or a file downloaded into the folder of this source.
 * <p>
 * Folder layout: {@code links/<md5>} holds the path of the linked file, {@code files/<md5>} the
 * downloaded content.
 */
public class DataSourceHashResources {

    public static final String ID = "hr";

    /**
     * What a provider does with the resources of its list.
     */
    public enum HRMode {
        /** Downloads the resources that have no local file yet. */
        JUST_DOWNLOAD
    }

    /**
     * Gets the content with the MD5 from where it is kept online.
     */
    public interface Downloader {
        Result<None, DSErr> download(String md5, OutputStream out);
    }

    private static volatile DataSourceHashResources sInstance;

    private final File mLinks;
    private final File mFiles;
    private final Downloader mDownloader;

    /**
     * The instance becomes the one that {@link #getLocalId(Id)} asks.
     */
    public DataSourceHashResources(File folder, Downloader downloader) {
        mLinks = new File(folder, "links");
        mFiles = new File(folder, "files");
        mDownloader = downloader;
        sInstance = this;
    }

    public Id createMD5Id(String md5, long size, String name) {
        // the hash stands before the name, where the mcf export reads it (UtilImage)
        return Id.create(ID, Long.toString(size), md5.toLowerCase(), name);
    }

    private static String getMD5(Id id) {
        return id.getSegment(1);
    }

    private static long getSize(Id id) {
        return Long.parseLong(id.getSegment(0));
    }

    /**
     * Links the hash to the local file, which has that content.
     */
    public void updateLink(String md5, File file) {
        File link = new File(mLinks, md5.toLowerCase());
        if (!mLinks.isDirectory() && !mLinks.mkdirs()) {
            LoggerFactory.getLogger(getClass()).warn("cannot create {}", mLinks);
            return;
        }
        try (OutputStream out = new FileOutputStream(link)) {
            out.write(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LoggerFactory.getLogger(getClass()).warn("cannot link {} to {}", md5, file, e);
        }
    }

    /**
     * The non-empty local file with the content of the hash resource: the linked file, else the
     * downloaded one.
     */
    public Result<File, DSErr> getLocalFile(Id id) {
        if (!ID.equals(id.getDataSourceId())) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a hash resource: " + id));
        }
        String md5 = getMD5(id);
        File link = new File(mLinks, md5);
        if (link.isFile()) {
            try {
                File linked = new File(new String(readAll(link), StandardCharsets.UTF_8));
                if (linked.length() > 0) {
                    return Result.ok(linked);
                }
            } catch (IOException e) {
                LoggerFactory.getLogger(getClass()).warn("cannot read link {}", link, e);
            }
        }
        File file = new File(mFiles, md5);
        if (file.length() > 0) {
            return Result.ok(file);
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no local file for " + id));
    }

    /**
     * The id of the local file of a hash resource in the device's file system, as the file pickers
     * show it; the id itself when it has no local file (or no source is open).
     */
    public static Id getLocalId(Id id) {
        DataSourceHashResources hrs = sInstance;
        if (hrs == null) {
            return id;
        }
        Result<File, DSErr> file = hrs.getLocalFile(id);
        return file.isOk() ? VFSUnix.createFromFile(VFS.ID_DEFAULT, file.get()) : id;
    }

    public HashResourceContext createProvider(HRMode mode, List<Id> ids) {
        return new HashResourceContext(mode, ids);
    }

    /**
     * The hash resources a job works on.
     */
    public class HashResourceContext {
        private final HRMode mMode;
        private final List<Id> mIds;

        HashResourceContext(HRMode mode, List<Id> ids) {
            mMode = mode;
            mIds = new ArrayList<>(ids);
        }

        /**
         * Downloads every resource without a local file; the content must match its hash, else it
         * is dropped. Failures are logged; stops when the progress is interrupted.
         */
        public void downloadResources(Progress<ByteProgress> progress) {
            List<Id> missing = new ArrayList<>();
            long total = 0;
            for (Id id : mIds) {
                if (getLocalFile(id).isErr()) {
                    missing.add(id);
                    total += getSize(id);
                }
            }
            long done = 0;
            progress.publishProgress(new ByteProgress(done, total));
            for (Id id : missing) {
                if (progress.isInterrupted()) {
                    return;
                }
                download(getMD5(id)).logErr();
                done += getSize(id);
                progress.publishProgress(new ByteProgress(done, total));
            }
        }
    }

    private Result<None, DSErr> download(String md5) {
        if (!mFiles.isDirectory() && !mFiles.mkdirs()) {
            return Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "cannot create " + mFiles));
        }
        File tmp = new File(mFiles, md5 + ".tmp");
        Result<None, DSErr> r;
        try (OutputStream out = new FileOutputStream(tmp)) {
            r = mDownloader.download(md5, out);
        } catch (IOException e) {
            r = Result.err(DSErr.auto(e));
        }
        if (r.isOk()) {
            try {
                if (!md5.equals(md5Of(tmp))) {
                    r = Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "downloaded content does not match " + md5));
                } else if (!tmp.renameTo(new File(mFiles, md5))) {
                    r = Result.err(new DSErr(DSErr.DSErrType.ServiceUnavailable, "cannot store " + md5));
                }
            } catch (IOException e) {
                r = Result.err(DSErr.auto(e));
            }
        }
        tmp.delete();
        return r;
    }

    /**
     * The MD5 of the file's content, as 32 lower case hex digits.
     */
    public static String md5Of(File file) throws IOException {
        try (InputStream in = new DigestInputStream(new FileInputStream(file), MessageDigest.getInstance("MD5"))) {
            byte[] buf = new byte[64 * 1024];
            while (in.read(buf) >= 0) {
                // reading feeds the digest
            }
            return String.format("%032x", new BigInteger(1, ((DigestInputStream) in).getMessageDigest().digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        }
        return data;
    }
}
