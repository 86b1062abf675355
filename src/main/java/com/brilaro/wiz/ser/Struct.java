/*
 * Static helpers that turn values into bytes and read and write length-prefixed arrays on
 * DataInput and DataOutput. Arrays and strings are framed by an unsigned varint length from
 * writeUnsignedVarInt, which readUnsignedVarInt decodes, so the write and read methods must be
 * paired in the same order.
 */
package com.brilaro.wiz.ser;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Binary encodings of values. Arrays are stored as an unsigned varint length followed by their
 * bytes; strings as the array of their UTF-8 bytes; numbers big endian.
 */
public final class Struct {
    private Struct() {
    }

    public static byte[] bytesOf(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 8 bytes, big endian.
     */
    public static byte[] bytesOf(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // i = 0 takes the top byte, so 0x0102 becomes six zero bytes followed by 01 02.
            b[i] = (byte) (v >>> (56 - 8 * i));
        }
        return b;
    }

    public static byte[] bytesOf(double v) {
        return bytesOf(Double.doubleToLongBits(v));
    }

    /**
     * The zigzag varint of v: 7 bits per byte, low bits first, high bit set on all but the last.
     */
    public static byte[] varBytesOf(long v) {
        // Zigzag maps small magnitudes of either sign to small unsigned values: 0 to 0, -1 to 1, 1
        // to 2. For v = 64, u = 128, encoded as 0x80 0x01.
        long u = (v << 1) ^ (v >> 63);
        // Ten bytes hold the longest case, since 64 bits at 7 bits per byte need ten.
        byte[] tmp = new byte[10];
        int n = 0;
        while ((u & ~0x7FL) != 0) {
            tmp[n++] = (byte) ((u & 0x7F) | 0x80);
            u >>>= 7;
        }
        tmp[n++] = (byte) u;
        byte[] b = new byte[n];
        System.arraycopy(tmp, 0, b, 0, n);
        return b;
    }

    public static void writeUnsignedVarInt(int v, DataOutput out) throws IOException {
        // The unsigned shift lets a negative int end after five bytes; 300 is written as 0xAC
        // 0x02.
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    public static int readUnsignedVarInt(DataInput in) throws IOException {
        int v = 0;
        // Accepts at most five bytes (shifts 0 to 28); bits past 32 from the fifth byte are
        // dropped, so the five-byte form of -1 reads back as -1.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return v;
            }
        }
        throw new IOException("varint too long");
    }

    public static void writeUnsignedShort(short v, DataOutput out) throws IOException {
        // Writes the low 16 bits; readUnsignedShort returns them as 0 to 65535, so a negative
        // short reads back as its value plus 65536.
        out.writeShort(v);
    }

    public static int readUnsignedShort(DataInput in) throws IOException {
        return in.readUnsignedShort();
    }

    public static void writeArray(byte[] b, int off, int len, DataOutput out) throws IOException {
        writeUnsignedVarInt(len, out);
        out.write(b, off, len);
    }

    public static void writeArray(byte[] b, DataOutput out) throws IOException {
        writeArray(b, 0, b.length, out);
    }

    public static byte[] readArray(DataInput in) throws IOException {
        int len = readUnsignedVarInt(in);
        // A five-byte varint can decode to a negative int, which would fail the array allocation.
        if (len < 0) {
            throw new IOException("invalid length " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /**
     * Reads an array into dst from off.
     *
     * @return its length
     */
    public static int readArray(byte[] dst, int off, DataInput in) throws IOException {
        int len = readUnsignedVarInt(in);
        // Rejects lengths that would not fit between off and the end of dst before any bytes are
        // read.
        if (len < 0 || len > dst.length - off) {
            throw new IOException("invalid length " + len);
        }
        in.readFully(dst, off, len);
        return len;
    }

    public static void writeUTF(String s, DataOutput out) throws IOException {
        // Standard UTF-8 with a varint length, not the modified UTF-8 and two-byte length of
        // DataOutput.writeUTF, so DataInput.readUTF cannot read it.
        writeArray(bytesOf(s), out);
    }
}
