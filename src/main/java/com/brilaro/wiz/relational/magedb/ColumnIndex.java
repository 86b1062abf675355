/*
 * Maps column names, as byte arrays, to stable integer positions and stores that mapping in a
 * versioned binary form. Names are appended in order of first put, so a name's index is its
 * insertion position and does not change afterwards. parse and write use the same layout, and the
 * stage-based overloads read or write it as "columns.bin" under a given root.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.pack.UnionStage;
import com.brilaro.wiz.ser.Struct;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Translates human readable column names to column indices.
 */
class ColumnIndex {

    /**
     * Slot i holds the name of column i; slots from size upward stay null.
     */
    private byte[][] index;
    private int size;

    private ColumnIndex(byte[][] index, int size) {
        this.index = index;
        this.size = size;
    }

    /**
     * Creates an empty index with 1024 reserved columns.
     */
    public static ColumnIndex createEmpty() {
        return new ColumnIndex(new byte[1024][], 0);
    }

    /**
     * Reads a version byte that must be 1, a count, then that many arrays, in the order write
     * emits them.
     */
    public static ColumnIndex parse(DataInput in) throws IOException {
        byte version = in.readByte();
        if (version != 1) {
            throw new IOException("unsupported version " + version);
        }

        byte[][] a = new byte[1024][];
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            a[i] = Struct.readArray(in);
        }

        return new ColumnIndex(a, size);
    }

    public static ColumnIndex parse(NamePath tableRoot, UnionStage stage) throws IOException {
        BlobWriter.StreamInfo<ColumnIndex> info = stage.read(tableRoot.getChild(Name.create("columns.bin")), in -> {
            return parse(new DataInputStream(in));
        });

        if (info == null) {
            throw new IOException("cannot load column index " + tableRoot);
        }

        return info.getValue();
    }

    public int put(String columnName) {
        return put(Struct.bytesOf(columnName));
    }

    public int get(String columnName) {
        return get(Struct.bytesOf(columnName));
    }

    /**
     * Scans every slot, including the null ones, and returns the first match or -1.
     */
    public int get(byte[] columnName) {
        for (int i = 0; i < index.length; i++) {
            if (Arrays.equals(columnName, index[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A duplicate returns its existing index; a new name goes to slot size, so with "id" and
     * "name" stored, put("age") returns 2.
     */
    public int put(byte[] columnName) {
        for (int i = 0; i < index.length; i++) {
            if (Arrays.equals(columnName, index[i])) {
                return i;
            }
        }

        int newIndex = size;
        index[newIndex] = columnName;
        size++;
        return newIndex;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(1);
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            Struct.writeArray(index[i], 0, index[i].length, out);
        }
    }

    public void write(NamePath tableRoot, UnionStage stage) throws IOException {
        stage.write(tableRoot.getChild(Name.create("columns.bin")), out -> {
            DataOutputStream dout = new DataOutputStream(out);
            write(dout);
            // Pushes any written bytes to the stage stream before the callback returns.
            dout.flush();
            return null;
        });
    }
}
