/*
 * Keeps a pack's index of entries, each tying a hash to a node type, flag byte and offset, ordered
 * by hash bytes so get can find an entry by hash. onWrite writes a version, the entries hash, a
 * count and the entries, then repeats the count and version before a fixed magic marker; onRead
 * checks that footer against the header. The static read methods start at the end of a file: they
 * parse the fixed-size footer, use indexBytes to work out how far back the index begins, seek
 * there and parse it.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.exception.UnsupportedIndexException;

import io.RandomAccess;
import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.Lang;

public class NodeIndex extends AbsNode implements Iterable<NodeIndex.IndexEntry> {
    private static final int VERSION = 1;

    /**
     * Orders by a byte-wise comparison of hashes only; type, flags and offset are ignored, so
     * entries with equal hashes compare as equal here even though equals can tell them apart.
     */
    static int compareHashes(IndexEntry a, IndexEntry b) {
        return (Lang.memcmp(a.hash, b.hash));
    }

    static final Comparator<IndexEntry> CMP = NodeIndex::compareHashes;

    /**
     * Marker written as the final bytes of every index and checked by all three read paths; its
     * length sets the size of the footer.
     */
    private static final byte[] MAGIC = new byte[]{112, 97, 99, 107, 105, 100, 120};
    private Hash entriesHash;
    private BinaryArrayList<IndexEntry> index;


    /**
     * All fields are final, so changing the deleted flag means building a new entry through
     * setDeleted. Bit 0 of flags marks deletion.
     */
    public static class IndexEntry {
        final Hash hash;
        final NodeType type;
        final byte flags;
        final long offset;

        public IndexEntry(Hash hash, NodeType type, long offset, byte flags) {
            this.hash = hash;
            this.type = type;
            this.offset = offset;
            this.flags = flags;
        }

        public IndexEntry(Hash hash, NodeType type, long offset, boolean isDeleted) {
            this.hash = hash;
            this.type = type;
            this.offset = offset;
            flags = isDeleted ? setFlag(EMPTY_FLAGS, FLAG_DELETED) : EMPTY_FLAGS;
        }

        /**
         * Lookup probe: CMP looks only at the hash, so the null type and -1 offset play no part in
         * the match.
         */
        public static IndexEntry query(Hash hash) {
            return new IndexEntry(hash, null, -1, true);
        }

        private final int FLAG_DELETED = 0;

        private final byte EMPTY_FLAGS = 0;


        public boolean isDeleted() {
            return getFlag(flags, FLAG_DELETED) == 1;
        }

        public Hash getHash() {
            return hash;
        }

        public long getOffset() {
            return offset;
        }

        public NodeType getType() {
            return type;
        }

        /**
         * Only bit 0 changes and the other bits are copied; for example flags 0b100 with deleted
         * true gives 0b101, and with false stays 0b100.
         */
        public IndexEntry setDeleted(boolean deleted) {
            byte newFlags = flags;
            if (deleted) {
                newFlags = setFlag(newFlags, FLAG_DELETED);
            } else {
                newFlags = clearFlag(newFlags, FLAG_DELETED);
            }
            return new IndexEntry(hash, type, offset, newFlags);
        }

        public byte getFlags() {
            return flags;
        }

        /**
         * Field order must match read below and the per-entry size in indexBytes: hash, type id
         * byte, flag byte, then an 8-byte offset.
         */
        public void write(DataOutput dataOutput) throws IOException {
            Streams.writeBytes(dataOutput, hash);
            dataOutput.writeByte(type.getId());
            dataOutput.writeByte(flags);
            dataOutput.writeLong(offset);
        }

        /**
         * The hash length comes from the configured hash algorithm, so the options must use the
         * same algorithm the index was written with.
         */
        public static IndexEntry read(Options opts, DataInput stream) throws IOException {
            byte[] buf = new byte[opts.getHashAlgorithm().getSize()];
            stream.readFully(buf);
            NodeType type = NodeType.fromId(stream.readByte());
            byte flags = stream.readByte();
            long offset = stream.readLong();
            return new IndexEntry(new Hash(buf), type, offset, flags);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IndexEntry that = (IndexEntry) o;

            if (flags != that.flags) return false;
            if (offset != that.offset) return false;
            if (!hash.equals(that.hash)) return false;
            return type == that.type;

        }

        @Override
        public int hashCode() {
            int result = hash.hashCode();
            result = 31 * result + type.hashCode();
            result = 31 * result + (int) flags;
            result = 31 * result + (int) (offset ^ (offset >>> 32));
            return result;
        }

        private static byte clearFlag(byte flags, int k) {
            return (byte) (flags & ~(1 << k));
        }

        private byte getFlag(byte flags, int k) {
            return (byte) ((flags >> k) & 1);
        }

        private static byte setFlag(byte flags, int k) {
            return (byte) (flags | (1 << k));
        }

    }

    /**
     * The list is stored as given, not copied, so later changes to it show up in this index and in
     * what onWrite writes.
     */
    void initIndex(Hash entriesHash, BinaryArrayList<IndexEntry> index) {
        this.index = index;
        this.entriesHash = entriesHash;
    }

    @Override
    protected void onWrite(DataOutput dataOutput) throws IOException {
        // Count and version are written again after the entries so that a reader starting from the
        // end of the file can size the index.
        dataOutput.writeInt(VERSION);
        Streams.writeBytes(dataOutput, entriesHash);
        dataOutput.writeLong(index.size());

        for (IndexEntry indexEntry : index) {
            indexEntry.write(dataOutput);
        }

        dataOutput.writeLong(index.size());
        dataOutput.writeInt(VERSION);
        dataOutput.write(MAGIC);

    }

    @Override
    protected void onRead(DataInput dataInput, int supposedBytes) throws IOException {
        int version = dataInput.readInt();
        if (version != VERSION) {
            throw new IOException("unsupported index version " + version);
        }

        byte[] hashBuf = new byte[getOptions().getHashAlgorithm().getSize()];
        dataInput.readFully(hashBuf);
        Hash indexEntriesHash = new Hash(hashBuf);

        int indexSize = Lang.castInt(dataInput.readLong());

        ArrayList<IndexEntry> indexEntries = new ArrayList<>(indexSize);
        for (int i = 0; i < indexSize; i++) {
            IndexEntry indexEntry = IndexEntry.read(getOptions(), dataInput);
            indexEntries.add(indexEntry);
        }

        // Footer order mirrors onWrite; each value must match the header or an IOException is
        // thrown.
        long footerIndexSize = dataInput.readLong();
        int footerValue = dataInput.readInt();
        if (version != footerValue) {
            throw new IOException("redundant version mismatch: " + version + " vs " + footerValue);
        }

        if (footerIndexSize != indexSize) {
            throw new IOException("redundant size mismatch: " + indexSize + " vs " + footerIndexSize);
        }

        byte[] magic = new byte[MAGIC.length];
        dataInput.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) {
            throw new IOException("magic footer mismatch");
        }

        // Fields change only after every check has passed, so a failed read leaves the previous
        // hash and list in place.
        entriesHash = indexEntriesHash;
        index = BinaryArrayList.wrap(indexEntries, CMP);
    }

    @Override
    public Iterator<IndexEntry> iterator() {
        return index.iterator();
    }


    /**
     * Opens the file read-only and closes it in the finally block whether parsing succeeds or
     * throws.
     */
    public static NodeIndex read(Options options, File pack) throws IOException {
        RandomAccess in = Streams.openRandomAccessFile(pack, Streams.OpenMode.R);
        try {
            return read(options, in);
        } finally {
            in.close();
        }
    }

    /**
     * Expects the index to end exactly at the end of the stream; the footer is the last 7 + 4 + 8
     * = 19 bytes. Magic is checked before version, and either mismatch throws
     * UnsupportedIndexException.
     */
    public static NodeIndex read(Options options, RandomAccess in) throws IOException {
        // read the footer: size, version and magic
        in.seek(-(MAGIC.length + 4 + 8), RandomAccess.Origin.SEEK_END);

        long indexSize = in.readLong();
        int version = in.readInt();
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);

        if (!Arrays.equals(magic, MAGIC)) {
            throw new UnsupportedIndexException("magic footer mismatch");
        }

        if (version != VERSION) {
            throw new UnsupportedIndexException("unsupported index version " + version);
        }

        // seek back to the start of the index
        in.seek(-indexBytes(options, Lang.castInt(indexSize)), RandomAccess.Origin.SEEK_END);

        // The stream now sits at the start of the index, so the inherited read is handed it
        // together with NodeType.Index.
        NodeIndex nodeIndex = new NodeIndex();
        nodeIndex.read(options, NodeType.Index, in);

        return nodeIndex;
    }

    /**
     * Bytes from the start of the index to the end of the stream: entries hash, version, count,
     * entries, footer count, footer version and magic, plus a fixed 37. Example with a 32-byte
     * hash and 2 entries: each entry is 32 + 1 + 1 + 8 = 42, so 32 + 4 + 8 + 84 + 8 + 4 + 7 + 37 =
     * 184.
     */
    private static long indexBytes(Options options, int indexSize) {
        int hashSize = options.getHashAlgorithm().getSize();
        long indexEntrySize = hashSize + 1 + 1 + 8;
        return hashSize + 4 + 8 + indexEntrySize * indexSize + 8 + 4 + MAGIC.length + 37;

    }

    /**
     * Same footer parse as read, but version is checked before magic and failures throw plain
     * IOException; on return the stream is positioned at the start of the index.
     */
    public static void seekToStartOfIndex(Options options, RandomAccess in) throws IOException {
        // read the footer: size, version and magic
        in.seek(-(MAGIC.length + 4 + 8), RandomAccess.Origin.SEEK_END);

        int indexSize = Lang.castInt(in.readLong());
        int version = in.readInt();
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);

        if (version != VERSION) {
            throw new IOException("unsupported index version " + version);
        }

        if (!Arrays.equals(magic, MAGIC)) {
            throw new IOException("magic footer mismatch");
        }

        // seek back to the start of the index
        in.seek(-indexBytes(options, indexSize), RandomAccess.Origin.SEEK_END);
    }

    public static BinaryArrayList<IndexEntry> createEmpty() {
        return new BinaryArrayList<>(8, CMP);
    }

    /**
     * Copies into a new list, so adding or removing on the result leaves this index unchanged; the
     * immutable entries themselves are shared.
     */
    public BinaryArrayList<IndexEntry> asList() {
        return BinaryArrayList.wrap(new ArrayList<>(index), CMP);
    }

    /**
     * The found entry may have its deleted flag set; null is allowed per the annotation.
     */
    @Nullable
    public IndexEntry get(Hash hash) {
        return index.getElement(IndexEntry.query(hash));
    }

    public Hash getEntriesHash() {
        return entriesHash;
    }

    public long getEntries() {
        return index.size();
    }
}
