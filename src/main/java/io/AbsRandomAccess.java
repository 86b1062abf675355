/*
 * Builds the multi-byte DataInput and DataOutput operations of RandomAccess on a few primitives a
 * subclass supplies: readByte, ranged readFully, write(int), ranged write and seek. Values go most
 * significant byte first, as with DataInputStream and DataOutputStream. Wider values are composed
 * of narrower ones: a long is read as two ints, each as two unsigned shorts, each as two readByte
 * calls.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Implements the DataInput reads of a RandomAccess in terms of readByte() and
 * readFully(byte[], int, int), the DataOutput writes in terms of write(int) and
 * write(byte[], int, int), big endian like DataInputStream/DataOutputStream, and setPosition by
 * seek.
 */
public abstract class AbsRandomAccess implements RandomAccess {

    @Override
    public void setPosition(long position) throws IOException {
        seek(position, Origin.SEEK_SET);
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        // Reports all n bytes as skipped without checking the end; where the position lands is up
        // to the subclass's seek.
        seek(n, Origin.SEEK_CUR);
        return n;
    }

    @Override
    public boolean readBoolean() throws IOException {
        // Any nonzero byte is true.
        return readByte() != 0;
    }

    @Override
    public int readUnsignedByte() throws IOException {
        // Masking removes the sign, so byte -1 becomes 255.
        return readByte() & 0xFF;
    }

    @Override
    public short readShort() throws IOException {
        // The cast restores the sign, e.g. 0xFFFF gives -1.
        return (short) readUnsignedShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        // Java evaluates operands left to right, so the first byte read is the high byte: 0x12
        // then 0x34 gives 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    @Override
    public char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    @Override
    public int readInt() throws IOException {
        // Shifting the high half into bit 31 makes the int negative where the data says so; no
        // extra masking is needed.
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    @Override
    public long readLong() throws IOException {
        // The low int is masked, because its sign bits would otherwise overwrite the high half,
        // e.g. a low half of -1 would turn the whole long into -1.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads up to a '\n' (a preceding '\r' is dropped); null at the end.
     */
    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c;
            try {
                c = readUnsignedByte();
            } catch (EOFException e) {
                // At the end of data a partial line is returned as read, with any trailing '\r'
                // kept; only an immediate end gives null.
                return sb.length() == 0 ? null : sb.toString();
            }
            if (c == '\n') {
                break;
            }
            // Each byte becomes a char from 0 to 255; no charset decoding happens.
            sb.append((char) c);
        }
        int len = sb.length();
        // The '\r' of a "\r\n" ending is removed only when the line ended with '\n'.
        if (len > 0 && sb.charAt(len - 1) == '\r') {
            sb.setLength(len - 1);
        }
        return sb.toString();
    }

    @Override
    public String readUTF() throws IOException {
        // Reads a two-byte length, then modified UTF-8, through this object's readUnsignedShort
        // and readFully.
        return DataInputStream.readUTF(this);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) throws IOException {
        write(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        // High byte first; bits above the low 16 are dropped, so 0x1234 is written as 0x12, 0x34.
        write(new byte[]{(byte) (v >>> 8), (byte) v});
    }

    @Override
    public void writeChar(int v) throws IOException {
        writeShort(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        write(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }

    @Override
    public void writeLong(long v) throws IOException {
        // High half first, matching readLong.
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeBytes(String s) throws IOException {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            // Keeps only the low 8 bits of each char, e.g. 0x20AC becomes 0xAC.
            b[i] = (byte) s.charAt(i);
        }
        write(b);
    }

    @Override
    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    @Override
    public void writeUTF(String s) throws IOException {
        // Size s.length() + 2 fits ASCII text exactly and grows for longer encodings. Building the
        // length prefix and data in memory hands them to the subclass in a single write.
        // DataOutputStream throws UTFDataFormatException when the encoding exceeds 65535 bytes.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(s.length() + 2);
        new DataOutputStream(bout).writeUTF(s);
        write(bout.toByteArray());
    }
}
