package com.brilaro.wiz.compression;

import de.brilaro.snappy.go.GoSnappy;

import java.io.IOException;

/**
 * The snappy codec used for node payloads and embedded blobs. The application may install its own
 * implementation; without one, {@link GoSnappy} is used.
 */
public abstract class Snappy {
    private static volatile Snappy sSnappy;

    public static Snappy getSnappy() {
        Snappy s = sSnappy;
        if (s == null) {
            s = new GoSnappy();
            sSnappy = s;
        }
        return s;
    }

    public static void setSnappy(Snappy snappy) {
        sSnappy = snappy;
    }

    public abstract int getMaxCompressedLength(int uncompressedLength);

    /**
     * @return the number of compressed bytes written into dst
     */
    public abstract int compress(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws IOException;

    /**
     * @return the number of uncompressed bytes written into dst
     */
    public abstract int uncompress(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws IOException;

    public abstract byte[] uncompress(byte[] src, int srcOff, int len) throws IOException;
}
