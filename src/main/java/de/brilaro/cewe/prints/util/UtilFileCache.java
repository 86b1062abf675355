/*
 * Copies files into and out of the cache data source under keys built from a string id, and offers
 * a helper that reads a cached file or else produces it and then caches it.
 */
package de.brilaro.cewe.prints.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import std.datasource.DS;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.DataSourceCache;

public class UtilFileCache {

    private static Path getCachePath(String id) {
        return DataSourceCache.getCachePath(Id.create("internalFileTransactionCache", id));
    }

    public static boolean getBlob(String id, File file) throws IOException {
        // Opening the stream creates or truncates the target file before the read, so on a miss
        // the file exists but may be empty or partial.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return DS.read(VFS.getCache(), getCachePath(id), out).isOk();
        }
    }

    public static boolean hasBlob(String id) {
        return DS.exists(VFS.getCache(), getCachePath(id)).get();
    }

    public static void putBlob(String id, File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            DS.write(VFS.getCache(), getCachePath(id), in);
        }
    }

    public static void getOrAddBlob(String id, File file, ExceptionalRunnable<IOException> runnable) throws IOException {
        if (!getBlob(id, file)) {
            // On a miss the runnable must write the complete file, because its contents are then
            // copied into the cache under the same id.
            runnable.run();

            putBlob(id, file);
        }
    }

    public interface ExceptionalRunnable<E extends Throwable> {
        void run() throws E;
    }

}
