/*
 * Encodes an ImageBitmap through the native library into a caller's OutputStream or into a file,
 * and both entry points go through one private encode step that wraps the target in a native write
 * stream. The bitmap stays locked only for the native call. The write stream is destroyed once
 * encoding ends, whether it succeeded or threw.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.EncodingException;
import com.brilaro.wdg.internal.Native;

import java.io.File;
import java.io.OutputStream;

/**
 * High level function to encode images into files or streams.
 */
public final class ImageEncoder {
    static {
        // Running Native.ensure in the static initializer loads the native side before
        // nativeEncode can ever be called.
        Native.ensure();
    }

    private ImageEncoder() {
    }

    /**
     * Writes the bitmap in the given format. The stream is flushed but not closed.
     *
     * @param quality 0 (worst) to 100 (best), used by lossy formats
     */
    public static void encodeStream(ImageBitmap bitmap, OutputStream out, ImageFormat format, int quality)
            throws EncodingException {
        if (out == null) {
            throw new IllegalArgumentException("null stream");
        }
        encode(bitmap, new SkWStream(out), format, quality);
    }

    public static void encodeFile(ImageBitmap bitmap, File file, ImageFormat format, int quality)
            throws EncodingException {
        SkWStream stream = SkWStream.openFile(file);
        // A native handle of 0 means the file could not be opened for writing.
        if (stream.getSkWStream() == 0) {
            throw new EncodingException("cannot open " + file);
        }
        encode(bitmap, stream, format, quality);
    }

    private static void encode(ImageBitmap bitmap, SkWStream stream, ImageFormat format, int quality) {
        try {
            // The format check sits inside the try, so the write stream is still destroyed when
            // the format is rejected.
            if (format == null || !format.canWrite()) {
                throw new EncodingException("unsupported format " + format);
            }
            boolean ok;
            bitmap.lockBitmap();
            try {
                ok = nativeEncode(bitmap.getSkBitmap(), stream.getSkWStream(), format.getId(), quality);
            } finally {
                bitmap.unlockBitmap();
            }
            if (!ok) {
                throw new EncodingException("failed to encode " + bitmap.getWidth() + "x" + bitmap.getHeight() + " as " + format);
            }
        } finally {
            stream.destroy();
        }
    }

    private static native boolean nativeEncode(long skBitmap, long skWStream, int format, int quality);
}
