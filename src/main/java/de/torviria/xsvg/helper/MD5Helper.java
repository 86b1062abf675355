package de.torviria.xsvg.helper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper to create readable MD5 strings.
 */
public final class MD5Helper {

    /**
     * Empty utility-class constructor to prevent instantiation.
     */
    private MD5Helper() {
    }

    /**
     * Used building output as Hex.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Converts a byte array to a readable hex string.
     * 
     * @param data
     *            the byte-array to encode
     * @return a char array encoded as hexadecimal characters
     */
    @SuppressWarnings("PMD")
    public static char[] encodeHex(final byte[] data) {
        // allocate twice due to hex-encoding (0xff -> "ff")
        final char[] out = new char[data.length << 1];
        int outIdx = 0;

        // two characters from our hex strings are used for every byte ->
        // (n << 1 == n * 2)
        for (int idx = 0; idx < data.length; idx++) {
            // Masking before the unsigned shift keeps the index in 0..15 even though the byte is
            // sign-extended on promotion, e.g. byte 0xff becomes int -1, and (0xF0 & -1) >>> 4 is
            // 15, which gives 'f'.
            out[outIdx++] = DIGITS[(0xF0 & data[idx]) >>> 4];
            out[outIdx++] = DIGITS[0x0F & data[idx]];
        }
        // An empty input gives an empty array, and a 16-byte MD5 digest always gives 32
        // characters.
        return out;
    }

    /**
     * Computes the MD5 digest of the the data stored in the passed byte-array-outputstream.
     * 
     * @param barrayOutStream
     *            the data to compute
     * @return a readable MD5 hex-string, or null if MD5 is not available
     */
    public static String md5Hex(final ByteArrayOutputStream barrayOutStream) {
        try {
            // JCA algorithm names are case-insensitive, so "md5" finds the standard MD5 provider.
            final MessageDigest md = MessageDigest.getInstance("md5");
            md.update(barrayOutStream.toByteArray());
            // An empty stream still hashes to a full 32-character string.
            return String.valueOf(encodeHex(md.digest()));
        } catch (NoSuchAlgorithmException ee) {
            return null;
        }
    }
}
