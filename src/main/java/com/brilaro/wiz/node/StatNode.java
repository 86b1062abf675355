package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import java.io.DataInput;
import java.io.IOException;

/**
 * The header of a stored node, read without decoding its payload. One instance can be refilled by
 * every read.
 */
public class StatNode {
    private NodeType type;
    private Hash hash;
    private Compression compression;
    private int sizeCompressed;
    private int sizeUncompressed;

    public StatNode() {
    }

    /**
     * Reads the node that follows its type byte in in and skips its payload.
     */
    public void read(Options options, NodeType type, DataInput in) throws IOException {
        this.type = type;
        byte[] h = new byte[options.getHashAlgorithm().getSize()];
        in.readFully(h);
        hash = new Hash(h);
        sizeCompressed = in.readInt();
        if (sizeCompressed < 0) {
            throw new IOException("invalid size " + sizeCompressed);
        }
        compression = Compression.fromId(in.readByte());
        sizeUncompressed = compression == Compression.None ? sizeCompressed : in.readInt();
        skip(in, sizeCompressed);
        if (type == NodeType.Blob) {
            int invariant = in.readInt();
            if (invariant < 0) {
                throw new IOException("invalid size " + invariant);
            }
            readInvariant(options, in, invariant);
        }
    }

    /**
     * Reads or skips the size bytes that follow the payload of a blob.
     */
    protected void readInvariant(Options options, DataInput in, int size) throws IOException {
        skip(in, size);
    }

    static void skip(DataInput in, int n) throws IOException {
        while (n > 0) {
            int s = in.skipBytes(n);
            if (s <= 0) {
                in.readByte();
                s = 1;
            }
            n -= s;
        }
    }

    public NodeType getType() {
        return type;
    }

    public Hash getHash() {
        return hash;
    }

    public Compression getCompression() {
        return compression;
    }

    public long getSize() {
        return sizeUncompressed;
    }
}
