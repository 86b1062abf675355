package de.brilaro.cewe.applib.core.modules;

import android.app.Application;

import de.brilaro.core.io.files.Filesystem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Knows the cache folders that the app's parts keep below the app's cache directory, so they can
 * be measured and cleared together.
 */
public class ServiceCacheObserver {
    private final Application       mApp;
    private final Map<String, File> mCaches = new LinkedHashMap<>();

    public ServiceCacheObserver(Application app) {
        mApp = app;
    }

    /**
     * @return the folder of this cache below the app's cache directory, created if missing
     */
    public synchronized File registerCache(String name) {
        File dir = new File(mApp.getCacheDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LoggerFactory.getLogger(ServiceCacheObserver.class).warn("cannot create the cache folder {}", dir);
        }
        mCaches.put(name, dir);
        return dir;
    }

    public synchronized Map<String, File> getCaches() {
        return new LinkedHashMap<>(mCaches);
    }

    /**
     * @return the bytes that the registered caches hold
     */
    public long getCacheSize() {
        long size = 0;
        for (File dir : getCaches().values()) {
            size += sizeOf(dir);
        }
        return size;
    }

    private static long sizeOf(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Empties every registered cache folder; the folders stay.
     */
    public void clearCaches() {
        for (File dir : getCaches().values()) {
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                Filesystem.getInstance().deleteRecursive(child);
            }
        }
    }
}
