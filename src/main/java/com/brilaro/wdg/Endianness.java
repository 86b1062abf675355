/*
 * Maps a java.nio ByteOrder to the matching value of this enum.
 */
package com.brilaro.wdg;

import java.nio.ByteOrder;

public enum Endianness {
    LITTLE_ENDIAN, BIG_ENDIAN;

    public static Endianness fromByteOrder(ByteOrder byteOrder) {
        if (byteOrder == ByteOrder.BIG_ENDIAN) {
            return BIG_ENDIAN;
        } else if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            return LITTLE_ENDIAN;
        }

        // Reached only for a null byte order, since ByteOrder has just these two instances.
        throw new InternalError();
    }
}
