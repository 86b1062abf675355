package io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers.
 */
public final class Files {

    private Files() {
        throw new InternalError();
    }

    public enum MoveOption {
        /**
         * if the target exists, the source is deleted instead of moved (both hold the same)
         */
        MoveOrDiscard
    }

    public static class AccessDeniedException extends IOException {
        public AccessDeniedException(String message) {
            super(message);
        }
    }

    /**
     * The files and directories below the directory, at any depth, parents before their children.
     */
    public static List<File> listRecursive(File dir) {
        List<File> res = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                res.add(c);
                if (c.isDirectory()) {
                    res.addAll(listRecursive(c));
                }
            }
        }
        return res;
    }

    /**
     * Deletes the file or the directory with everything below it; a missing file is fine.
     */
    public static void delete(File file) throws AccessDeniedException {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        if (!file.delete() && file.exists()) {
            throw new AccessDeniedException("cannot delete " + file);
        }
    }

    /**
     * Moves the file, creating the target's parent directories.
     */
    public static void move(File src, File dst, MoveOption option) throws IOException {
        File dir = dst.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new AccessDeniedException("cannot create " + dir);
        }
        if (dst.exists() && option == MoveOption.MoveOrDiscard) {
            delete(src);
            return;
        }
        if (!src.renameTo(dst)) {
            throw new AccessDeniedException("cannot move " + src + " to " + dst);
        }
    }

    /**
     * Forces the file's (or directory's) content and entries to the storage device, where the
     * platform can.
     */
    public static void fsync(File file) throws IOException {
        if (file.isDirectory()) {
            try (FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                ch.force(true);
            } catch (IOException e) {
                // some platforms cannot open directories; their entries are synced by the file system
            }
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.getFD().sync();
        }
    }
}
