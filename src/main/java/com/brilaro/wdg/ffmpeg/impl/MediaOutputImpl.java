/*
 * Opens an output file in a named container format through the native muxer and keeps the returned
 * handle until close(); a zero handle counts as failure or as already closed.
 */
package com.brilaro.wdg.ffmpeg.impl;

import com.brilaro.wdg.ffmpeg.MediaOutput;

import java.io.IOException;

/**
 * A media file written by the native muxer.
 */
public class MediaOutputImpl implements MediaOutput {
    static {
        System.loadLibrary("ffmpeg-jni");
    }

    private long mHandle;

    public MediaOutputImpl(ContainerFormat format, String outputPath) throws IOException {
        mHandle = nativeOpen(format.name(), outputPath);
        // A zero handle means nothing was opened, so the constructor throws instead of returning
        // an unusable object.
        if (mHandle == 0) {
            throw new IOException("cannot open " + format + " output " + outputPath);
        }
    }

    @Override
    public void close() {
        if (mHandle != 0) {
            nativeClose(mHandle);
            // Clearing the handle makes any later close() do nothing.
            mHandle = 0;
        }
    }

    private static native long nativeOpen(String format, String path);

    private static native void nativeClose(long handle);
}
