package com.brilaro.wdg.internal;

import java.io.File;

/**
 * Loads the native part of the library (libwdg-jni) once. The path comes from the system
 * property "wdg.jni.path"; else target/native/libwdg-jni.so below the working directory is
 * used; else the library is looked up on java.library.path.
 */
public final class Native {
    public static final String PROPERTY = "wdg.jni.path";
    private static boolean sLoaded;

    private Native() {
    }

    public static synchronized void ensure() {
        if (sLoaded) {
            return;
        }
        String path = System.getProperty(PROPERTY);
        if (path == null) {
            File f = new File(System.getProperty("user.dir"), "target/native/" + System.mapLibraryName("wdg-jni"));
            if (f.isFile()) {
                path = f.getAbsolutePath();
            }
        }
        if (path != null) {
            System.load(path);
        } else {
            System.loadLibrary("wdg-jni");
        }
        sLoaded = true;
    }
}
