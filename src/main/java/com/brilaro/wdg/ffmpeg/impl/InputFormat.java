package com.brilaro.wdg.ffmpeg.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The container formats the native demuxer reads, by file extension.
 */
public final class InputFormat {
    static {
        System.loadLibrary("ffmpeg-jni");
    }

    private InputFormat() {
    }

    public static List<String> getSupportedExtensions() {
        return Collections.unmodifiableList(Arrays.asList(nativeGetExtensions()));
    }

    /**
     * @param extension without the dot, e.g. "m4v"; case does not matter
     */
    public static boolean extensionIsSupported(String extension) {
        return extension != null && getSupportedExtensions().contains(extension.toLowerCase(Locale.US));
    }

    private static native String[] nativeGetExtensions();
}
