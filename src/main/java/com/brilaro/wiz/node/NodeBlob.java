/*
 * Holds a blob either as a reference to a tree root hash or as embedded bytes, and fits both into
 * the AbsNode record. Only the stream hash and stream length form the hashed payload. The encoding
 * id, followed by either the root hash or the embedded bytes (Snappy-compressed for
 * EmbeddedSnappy), travels in the unhashed invariant section. The node hash therefore depends only
 * on stream hash and length, which lets the static helpers recompute it without building a node.
 * Embedded content can be read in pieces through bufferRead.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.compression.Snappy;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import std.HashCalculator;
import std.Lang;
import std.Panic;

/**
 * A blob node. Its content is either embedded as it is or referenced by the root node of a tree.
 */
public class NodeBlob extends AbsNode implements BlobReader.DataBuffer {

    /**
     * String: blob = 0x62, 0x6c, 0x6f, 0x62
     */
    private static final byte[] BLOB_PREFIX = {0x62, 0x6c, 0x6f, 0x62};
    /**
     * Decides what onWriteInvariant emits and whether bufferRead serves bytes or panics.
     */
    private DataEncoding encoding;
    /**
     * This data is always available, even if NodeBlob is a node tree.
     */
    private Hash streamHash;
    private long streamLength;
    /**
     * Only if blob is a link for a reference
     */
    private Hash rootNode;
    /**
     * Only available if encoding is embedded.
     */
    private byte[] data;

    /**
     * Reference form: data is cleared, so getSize adds nothing and bufferRead panics.
     */
    void initBlobReference(Hash streamHash, long streamLength, Hash rootNode) {
        this.streamHash = streamHash;
        this.streamLength = streamLength;
        this.rootNode = rootNode;
        this.encoding = DataEncoding.Reference;
        this.data = null;
    }


    /**
     * len is used as the start offset into incubatorBuffer and size as the byte count; len 4 and
     * size 10 hash and copy bytes 4 through 13. The stream hash is computed the same way
     * hashBinaryStream does it, and getOptions() must already be set.
     */
    void initBlobEmbedded(byte[] incubatorBuffer, int len, int size) {
        // compute the blob hash
        HashCalculator hashCalculator = Lang.getHashCalculator(getOptions().getHashAlgorithm());
        hashCalculator.update(BLOB_PREFIX);
        hashCalculator.update(incubatorBuffer, len, size);
        long s2 = size;
        hashCalculator.update( s2);
        streamHash = new Hash(hashCalculator.getHashBytes());
        streamLength = s2;
        rootNode = null;

        // Any compression other than None selects EmbeddedSnappy; data stays uncompressed in
        // memory in both cases and is only compressed by onWriteInvariant.
        switch (getOptions().getCompression()) {
            case None: {
                encoding = DataEncoding.Embedded;
                data = Arrays.copyOfRange(incubatorBuffer, len, len + size);
                break;
            }
            case GZIP:
            case SNAPPY:
            case AutoGZIP: {
                encoding = DataEncoding.EmbeddedSnappy;
                data = Arrays.copyOfRange(incubatorBuffer, len, len + size);
                break;
            }
            default:
                throw new Panic();
        }
    }

    @Override
    protected void onWrite(DataOutput out) throws IOException {
        // we write the stream hash and size, which is invariant
        Streams.writeBytes(out, streamHash);
        // The payload is therefore hash size plus 8 bytes, the length calculateHash feeds in.
        out.writeLong(streamLength);
    }

    @Override
    protected void onRead(DataInput in, int size) throws IOException {
        // size goes unused because the payload always has that fixed length.
        byte[] hashBytes = new byte[getOptions().getHashAlgorithm().getSize()];
        in.readFully(hashBytes);
        streamHash = new Hash(hashBytes);
        streamLength = in.readLong();
    }

    @Override
    protected void onReadInvariant(DataInput in, int size) throws IOException {
        // readByte is signed, so an id byte of 0xFF becomes -1 and, like any id above 2, makes
        // fromId throw.
        int id = in.readByte();

        encoding = DataEncoding.fromId(id);

        switch (encoding) {
            case Reference: {
                byte[] hashBytes = new byte[getOptions().getHashAlgorithm().getSize()];
                in.readFully(hashBytes);
                rootNode = new Hash(hashBytes);
                data = null;
                break;
            }
            case Embedded: {
                rootNode = null;
                // The invariant size counts the id byte, so an 11-byte section carries 10 data
                // bytes; sizes below 1 are rejected before allocating.
                if (size < 1) {
                    throw new IOException("invalid invariant size " + size);
                }
                byte[] bytes = new byte[size-1]; // -1, because of id
                in.readFully(bytes);
                data = bytes;
                break;
            }
            case EmbeddedSnappy: {
                rootNode = null;
                if (size < 1) {
                    throw new IOException("invalid invariant size " + size);
                }
                byte[] bytes = new byte[size-1]; // -1, because of id
                in.readFully(bytes);
                // Decompressing here means data always holds raw bytes, whatever the encoding.
                data = Snappy.getSnappy().uncompress(bytes, 0, bytes.length);
                break;
            }
            default:
                throw new Panic();
        }
    }

    @Override
    protected void onWriteInvariant(DataOutput out) throws IOException {
        out.writeByte(encoding.getId());
        switch (encoding) {
            case Reference: {
                Streams.writeBytes(out, rootNode);
                break;
            }
            case Embedded: {
                out.write(data);
                break;
            }
            case EmbeddedSnappy: {
                // Compression happens on each write; the compressed length determines how many
                // bytes follow the id, matching the size-1 bytes onReadInvariant reads.
                byte[] compressed = new byte[Snappy.getSnappy().getMaxCompressedLength(data.length)];
                int len = Snappy.getSnappy().compress(data, 0, data.length, compressed, 0);
                out.write(compressed, 0, len);
                break;
            }
            default:
                throw new Panic();
        }
    }

    /**
     * Returns the size of the pointed data + this node.
     */
    @Override
    public long getSize() {
        // Example: with a 32-byte hash the hashed payload is 40 bytes, so an embedded blob of 100
        // bytes reports 140 and a reference blob reports 40.
        return super.getSize() + (data == null ? 0 : data.length);
    }

    /**
     * Should have the same hash as the original input stream.
     */
    public Hash getStreamHash() {
        return streamHash;
    }


    /**
     * really the size of the stream.
     */
    public long getStreamSize() {
        return streamLength;
    }

    /**
     * Only if blob is a link for a reference repository
     *
     * @return rootnode hash or null
     */
    @Nullable
    public Hash getRootNode() {
        return rootNode;
    }

    public DataEncoding getEncoding() {
        return encoding;
    }

    @Override
    public int bufferRead(int src, byte[] dest, int destOff, int len) throws IOException {
        // src is an offset into data, and at most the remaining bytes are copied: 100 bytes with
        // src 90 and len 20 copy and return 10, and src equal to data.length returns 0.
        switch (encoding) {
            case Reference: {
                throw new Panic();
            }
            case Embedded:
            case EmbeddedSnappy: {
                int x = Math.min(len, data.length - src);
                System.arraycopy(data, src, dest, destOff, x);
                return x;
            }
            default:
                throw new Panic();
        }
    }

    @Override
    public int bufferSize() throws IOException {
        switch (encoding) {
            case Reference: {
                throw new Panic();
            }
            case Embedded:
            case EmbeddedSnappy: {
                return data.length;
            }
            default:
                throw new Panic();
        }
    }


    /**
     * Only for NodeType Blob and an embedded DataEncoding, otherwise null.
     */
    @Deprecated
    @Nullable
    public byte[] getData() {
        return data;
    }


    /**
     * Uses the same order AbsNode.write applies to a blob: type, the stream hash and length, then
     * the payload length of hash size plus 8; hashBinaryStream derives the stream hash with len as
     * offset and size as count.
     */
    public static Hash calculateHashEmbedded(final Options options, final byte[] data, int len, int size) {
        HashCalculator hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
        hashCalculator.update(NodeType.Blob);
        hashCalculator.update(hashBinaryStream(options, data, len, size));
        hashCalculator.update((long) size);
        hashCalculator.update(options.getHashAlgorithm().getSize() + 8/*long*/);
        return new Hash(hashCalculator.getHashBytes());
    }

    /**
     * Computes the hash of the binary stream as it would be stored in a Blob.
     */
    public static Hash hashBinaryStream(final Options options, final byte[] data, int len, int size) {
        HashCalculator hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
        hashCalculator.update(BLOB_PREFIX);
        hashCalculator.update(data, len, size);
        hashCalculator.update((long)size);
        return new Hash(hashCalculator.getHashBytes());
    }

    /**
     * Same sequence from a known stream hash and size, so a node hash can be derived without the
     * blob bytes.
     */
    public static Hash calculateHash(final Options options, final Hash streamHash, long streamSize) {
        HashCalculator hashCalculator = Lang.getHashCalculator(options.getHashAlgorithm());
        hashCalculator.update(NodeType.Blob);
        hashCalculator.update(streamHash);
        hashCalculator.update(streamSize);
        hashCalculator.update(options.getHashAlgorithm().getSize() + 8/*long*/);
        return new Hash(hashCalculator.getHashBytes());
    }

    @Override
    protected boolean hasInvariantData() {
        return true;
    }

    /**
     * Ids equal the constants' positions, which fromId relies on by indexing values() directly; a
     * new constant must keep that.
     */
    public enum DataEncoding {
        Reference(0),
        Embedded(1),
        EmbeddedSnappy(2);

        private static final DataEncoding[] VALUES = values();

        private final int id;

        DataEncoding(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        // Throws ArrayIndexOutOfBoundsException for invalid id
        public static DataEncoding fromId(int id) throws IndexOutOfBoundsException {
            return VALUES[id];
        }
    }


}
