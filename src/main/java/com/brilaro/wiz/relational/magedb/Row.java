/*
 * Stores one table record as a byte row and reads fields back from it without copying the row. A
 * row is a two-byte field count, then that many two-byte offsets measured from the row start, then
 * one entry per value holding a varint column id followed by the value bytes. The static write
 * method builds this layout from a map of column names to values. A Row instance is reused:
 * reconfigure points it at a row inside a buffer and loads the offset table, after which memcmp
 * and the EntryContract view find values by scanning entries for a column id.
 */
package com.brilaro.wiz.relational.magedb;

import com.brilaro.wiz.Name;
import com.brilaro.wiz.relational.Entry;
import com.brilaro.wiz.ser.Arr;
import com.brilaro.wiz.ser.Struct;

import io.RandomAccessArray;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Function;
import std.Lang;
import std.Panic;
import std.RefObject;

class Row {
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
    private Name primaryKey;
    private ColumnIndex columnIndex;
    /**
     * Buffer holding the current row; the row begins at offset, and the values in fieldOffsetTable
     * are relative to that start.
     */
    private byte[] buffer;
    private int offset;
    private int fieldCount;
    /**
     * Entry offsets of the current row; only the first fieldCount slots are valid, because the
     * array is kept across rows and replaced only by a larger one.
     */
    private int[] fieldOffsetTable;
    private RandomAccessArray reader;
    /**
     * Scratch holder each value is copied into while reading; its contents are overwritten on
     * every lookup.
     */
    private Arr tmpValue;
    private EntryContract entry;

    Row() {
        this.fieldOffsetTable = new int[8]; // 8 fields initially
        this.reader = new RandomAccessArray();
        this.tmpValue = new Arr(new byte[64 * 1024]); // 64k static buffer which must do
        this.entry = new EntryContract();
    }

    /**
     * Must run before any read on this row, since it replaces all state used by memcmp and the
     * entry view; the object returned by asEntry then reads the new row.
     */
    public void reconfigure(ColumnIndex index, Name primaryKey, byte[] buffer, int offset) throws IOException {
        this.buffer = buffer;
        this.offset = offset;
        this.columnIndex = index;
        this.primaryKey = primaryKey;

        // The reader starts at the row start, so the first unsigned short read is the field count.
        reader.reconfigure(buffer, buffer.length, offset);
        fieldCount = Struct.readUnsignedShort(reader);
        if (fieldOffsetTable.length < fieldCount) {
            fieldOffsetTable = new int[fieldCount];
        }

        // read the index
        for (int i = 0; i < fieldCount; i++) {
            int idx = Struct.readUnsignedShort(reader);
            fieldOffsetTable[i] = idx;
        }
    }

    /**
     * Serializes a single record as a row into the table file.
     *
     * @param values
     * @throws IOException
     */
    static void write(ColumnIndex columnIndex, Map<String, List<Object>> values, DataOutput dst) throws IOException {
        // Entries are staged in a separate writer because the header needs every entry offset
        // before any payload can go to dst.
        RandomAccessArray writer = new RandomAccessArray();
        List<Integer> offsetTable = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : values.entrySet()) {
            int id = columnIndex.get(entry.getKey());
            if (id < 0) {
                LoggerFactory.getLogger(Row.class).warn("ignoring unkown field {}, please specify at table creation time", entry.getKey());
                continue;
            }

            // A column with several values produces one entry per value, all with the same column
            // id; readers collect them by scanning for that id.
            for (Object value : entry.getValue()) {
                // mark index
                offsetTable.add(Lang.castInt(writer.getPosition()));

                // write field id
                Struct.writeUnsignedVarInt(id, writer);

                // Strings go through writeUTF, longs are stored in variable-length form and
                // doubles in fixed form; any other value, including null, aborts the whole row
                // with a Panic.
                if (value instanceof String) {
                    Struct.writeUTF((String) value, writer);
                } else if (value instanceof Long) {
                    Struct.writeArray(Struct.varBytesOf((long) value), writer);
                } else if (value instanceof Double) {
                    Struct.writeArray(Struct.bytesOf((double) value), writer);
                } else {
                    throw new Panic("unsupported type " + value);
                }
            }
        }

        int offset = 2 + offsetTable.size() * 2;
        // The last entry has the largest offset, so checking it after adding the header covers all
        // entries; 10 values give a 22-byte header, and a last payload position of 65520 becomes
        // 65542 and is rejected before anything reaches dst.
        if (offsetTable.size() > 0xFFFF || (!offsetTable.isEmpty() && offsetTable.get(offsetTable.size() - 1) + offset > 0xFFFF)) {
            throw new IOException("row too large for unsigned short offsets");
        }

        // write field count as header
        Struct.writeUnsignedShort((short) offsetTable.size(), dst);

        // write index
        // Offsets are made relative to the row start by adding the header size. With 3 values the
        // header is 2 + 3 * 2 = 8 bytes, so a value at payload position 0 is stored as offset 8.
        // Count and offsets are written as unsigned shorts, which limits them to 65535.
        for (int i = 0; i < offsetTable.size(); i++) {
            Struct.writeUnsignedShort((short) (offsetTable.get(i) + offset), dst);
        }

        // write payload
        dst.write(writer.getBuffer(), 0, writer.getBufferSize());
    }

    /**
     * Returns 0 when an entry of the given column holds exactly these bytes, -1 as soon as an
     * entry of that column has a different length, and -2 when nothing matched; entries of equal
     * length but different content are skipped and the scan goes on.
     */
    public int memcmp(Field mid, byte[] bytes) throws IOException {
        for (int i = 0; i < fieldCount; i++) {
            int indexOffset = fieldOffsetTable[i];
            reader.setPosition(offset + indexOffset);
            int id = Struct.readUnsignedVarInt(reader);
            if (mid.getId() == id) {
                int l = Struct.readArray(tmpValue.getArray(), 0, reader);
                if (bytes.length != l) {
                    return -1;
                }
                if (Lang.memcmp(bytes, tmpValue.getArray(), l) == 0) {
                    return 0;
                }
            }
        }

        return -2;
    }

    /**
     * Always the same EntryContract instance, whose reads follow the row last passed to
     * reconfigure.
     */
    Entry asEntry() {
        return entry;
    }

    /**
     * Read-only view of the current row. The entries are only valid as little time as possible,
     * because the underlying row data is replaced whenever the row is reconfigured.
     */
    class EntryContract implements Entry {

        private EntryContract() {
        }

        @Override
        public String getPrimaryKey() {
            return primaryKey.toString();
        }

        private void unop() {
            throw new UnsupportedOperationException("only reading is supported");
        }

        @Override
        public void remove(String s) {
            unop();
        }

        @Override
        public void addString(String s, String s1) {
            unop();
        }

        @Override
        public void addLong(String s, long l) {
            unop();
        }

        @Override
        public void addDouble(String s, double v) {
            unop();
        }

        /**
         * Double and long lookups return null here regardless of the row contents.
         */
        @Override
        public Double getDouble(String s) {

            return null;
        }

        @Override
        public List<Double> getDoubles(String s) {

            return null;
        }

        @Nullable
        @Override
        public String getString(String name) {
            // Yields the first value of the column, or null when the row has none, because the
            // callback stops the scan after one hit.
            int id = columnIndex.get(name);
            RefObject<String> ref = new RefObject<>();
            try {
                grabValueBytes(id, a -> {
                    ref.set(new String(a.getArray(), a.getOffset(), a.getLength(), CHARSET_UTF8));
                    return false;
                });
            } catch (IOException e) {
                throw new Panic(e);
            }
            return ref.get();
        }

        @Override
        public List<String> getStrings(String name) {
            // Collects every value of the column in offset-table order; an absent column gives an
            // empty list.
            int id = columnIndex.get(name);

            List<String> l = new ArrayList<>();
            try {
                grabValueBytes(id, a -> {
                    l.add(new String(a.getArray(), a.getOffset(), a.getLength(), CHARSET_UTF8));
                    return true;
                });
            } catch (IOException e) {
                throw new Panic(e);
            }
            return l;
        }

        @Nullable
        @Override
        public Long getLong(String name) {

            return null;
        }

        @Override
        public List<Long> getLongs(String name) {

            return null;
        }

        @Override
        public Entry getOwnership() {
            unop();
            return null;
        }

        /**
         * Walks entries in offset-table order, hands each value with the wanted id to f in the
         * shared scratch buffer, and stops once f returns false; a value is valid only until the
         * next lookup because the buffer is reused.
         */
        private void grabValueBytes(int id, Function<Boolean, Arr> f) throws IOException {
            for (int i = 0; i < fieldCount; i++) {
                int indexOffset = fieldOffsetTable[i];
                reader.setPosition(offset + indexOffset);
                int fid = Struct.readUnsignedVarInt(reader);
                if (id == fid) {
                    int l = Struct.readArray(tmpValue.getArray(), 0, reader);
                    // The length tells the callback how many bytes of the scratch array belong to
                    // this value.
                    tmpValue.setLength(l);
                    if (!f.apply(tmpValue)) {
                        return;
                    }
                }
            }
        }
    }
}
