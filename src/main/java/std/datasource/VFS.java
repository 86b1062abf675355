package std.datasource;

import java.io.File;

import std.datasource.implementations.VFSUnix;

/**
 * A virtual file system: a data source of files and directories on this device. getDefault()
 * is the device's file system (ids are absolute paths), getCache() a scratch area below the
 * temporary directory.
 */
public abstract class VFS implements DataSource, DSHandleLocal {

    public static final String ID_DEFAULT = "local-fs";
    public static final String ID_CACHE = "vfs-cache";

    private static VFS sDefault;
    private static VFS sCache;

    public static synchronized VFS getDefault() {
        if (sDefault == null) {
            sDefault = new VFSUnix();
        }
        return sDefault;
    }

    public static synchronized VFS getCache() {
        if (sCache == null) {
            sCache = new VFSUnix(ID_CACHE, new File(System.getProperty("java.io.tmpdir"), ID_CACHE));
        }
        return sCache;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getId() + ")";
    }
}
