/*
 * Stores an ordered list of hashes as a count followed by each hash's bytes, and parses that
 * layout back with a bound on the count. It can also compute the hash such a list would get,
 * without storing the list anywhere.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;

import io.Streams;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The ordered list of block hashes that make up the content of a blob.
 */
public final class NodeHashList extends AbsNode implements Iterable<Hash> {
    private List<Hash> hashes;

    NodeHashList() {
    }

    void initList(List<Hash> hashes) {
        // Copied, so later changes to the caller's list do not alter this node.
        this.hashes = new ArrayList<>(hashes);
    }

    @Override
    protected void onWrite(DataOutput out) throws IOException {
        out.writeInt(hashes.size());
        for (Hash h : hashes) {
            Streams.writeBytes(out, h);
        }
    }

    @Override
    protected void onRead(DataInput in, int size) throws IOException {
        int count = in.readInt();
        int hashSize = getOptions().getHashAlgorithm().getSize();
        // The count is capped by how many hashes fit in the payload size, so a corrupt header
        // cannot force a huge allocation; for example, a 100-byte payload with 32-byte hashes
        // allows at most 3.
        if (count < 0 || count > size / hashSize) {
            throw new IOException("invalid hash count " + count);
        }
        List<Hash> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            byte[] b = new byte[hashSize];
            in.readFully(b);
            list.add(new Hash(b));
        }
        hashes = list;
    }

    public List<Hash> getChildren() {
        return Collections.unmodifiableList(hashes);
    }

    @Override
    public Iterator<Hash> iterator() {
        return getChildren().iterator();
    }

    /**
     * The hash a hash list of these blocks gets when written.
     */
    public static Hash calculateHash(Options options, List<Hash> blocks) throws IOException {
        NodeHashList n = new NodeHashList();
        n.init(options, NodeType.HashList, Compression.None);
        n.initList(blocks);
        // Writing to the discarding sink is what sets the hash that getHash returns.
        n.write(FactoryNodes.discarding());
        return n.getHash();
    }
}
