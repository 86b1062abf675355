package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The stored bytes of one node, type byte first, copied without decoding the payload. One
 * instance can be refilled by every read.
 */
public final class RawNode {
    private NodeType type;
    private Hash hash;
    private byte[] data = new byte[256];
    private int length;

    public RawNode() {
    }

    /**
     * Reads a whole node from in, starting at its type byte.
     */
    public void read(Options options, DataInput in) throws IOException {
        length = 0;
        byte t = in.readByte();
        type = NodeType.fromId(t);
        put(t);
        int hashSize = options.getHashAlgorithm().getSize();
        int hashPos = length;
        copy(in, hashSize);
        hash = new Hash(Arrays.copyOfRange(data, hashPos, hashPos + hashSize));
        int sizeCompressed = copyInt(in);
        byte c = in.readByte();
        put(c);
        if (Compression.fromId(c) != Compression.None) {
            copyInt(in);
        }
        copy(in, sizeCompressed);
        // only blobs carry data behind the payload, see NodeBlob.hasInvariantData
        if (type == NodeType.Blob) {
            copy(in, copyInt(in));
        }
    }

    public void write(DataOutput out) throws IOException {
        out.write(data, 0, length);
    }

    public NodeType getType() {
        return type;
    }

    public Hash getHash() {
        return hash;
    }

    /**
     * @return the number of stored bytes
     */
    public int getLength() {
        return length;
    }

    private int copyInt(DataInput in) throws IOException {
        int v = in.readInt();
        if (v < 0) {
            throw new IOException("invalid size " + v);
        }
        put((byte) (v >>> 24));
        put((byte) (v >>> 16));
        put((byte) (v >>> 8));
        put((byte) v);
        return v;
    }

    private void put(byte b) {
        ensure(1);
        data[length++] = b;
    }

    private void copy(DataInput in, int n) throws IOException {
        ensure(n);
        in.readFully(data, length, n);
        length += n;
    }

    private void ensure(int n) {
        if (length + n > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + n));
        }
    }
}
