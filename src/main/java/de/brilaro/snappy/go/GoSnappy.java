/*
 * Implements the Snappy codec base by passing each call straight on to the static raw methods of
 * org.xerial.snappy, so arrays, offsets and lengths reach the library unchanged and its results
 * come back as they are.
 */
package de.brilaro.snappy.go;

import com.brilaro.wiz.compression.Snappy;

import java.io.IOException;

/**
 * Snappy codec handed on to org.xerial.snappy.
 */
public class GoSnappy extends Snappy {

    @Override
    public int getMaxCompressedLength(int uncompressedLength) {
        return org.xerial.snappy.Snappy.maxCompressedLength(uncompressedLength);
    }

    @Override
    public int compress(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws IOException {
        return org.xerial.snappy.Snappy.rawCompress(src, srcOff, len, dst, dstOff);
    }

    @Override
    public int uncompress(byte[] src, int srcOff, int len, byte[] dst, int dstOff) throws IOException {
        return org.xerial.snappy.Snappy.rawUncompress(src, srcOff, len, dst, dstOff);
    }

    @Override
    public byte[] uncompress(byte[] src, int srcOff, int len) throws IOException {
        // The output array is sized from the length that uncompressedLength reads out of the
        // compressed block, and the block is then decoded into it from offset 0.
        byte[] dst = new byte[org.xerial.snappy.Snappy.uncompressedLength(src, srcOff, len)];
        org.xerial.snappy.Snappy.rawUncompress(src, srcOff, len, dst, 0);
        return dst;
    }
}
