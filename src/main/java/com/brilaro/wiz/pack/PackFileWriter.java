/*
 * Appends serialized nodes to a pack file and keeps an in-memory map from each hash to its type,
 * offset and deleted flag. Every write serializes into one shared byte buffer first. put then
 * records the entry at the current position before copying the buffer to the file, so position
 * tracks the bytes handed to the output stream. create starts a fresh file with magic and version.
 * append rebuilds the entries of an existing pack up to its index node, cuts that index off and
 * continues after it. Reads flush the output and go through one lazily opened NodeSource, and
 * close writes an index node built from the entries and the pack hash, after which writes fail and
 * reads return null.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.NodeWriter;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.tree.Tree;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.ExceptionalFunction;
import std.HashCalculator;
import std.Lang;

/**
 * Writes a pack file: the magic "pack", the version 1, the nodes, each hash once, and on close the
 * index node. Nodes written so far can be read back.
 */
public final class PackFileWriter implements NodeWriter, NodeReader {
    /**
     * The four bytes at the start of every new pack, also fed first into the pack hash by
     * PackFileHashCalculator.
     */
    static final byte[] MAGIC = {'p', 'a', 'c', 'k'};
    static final int VERSION = 1;

    private final Options options;
    private final File file;
    private final FactoryNodes nodes;
    /**
     * One entry per stored hash; this map is how duplicates are skipped, and its values become the
     * index written on close.
     */
    private final Map<Hash, NodeIndex.IndexEntry> entries = new HashMap<>();
    private final PackFileHashCalculator sum;
    /**
     * Scratch buffer reused by every write, so a node's length is known before it reaches the
     * file; each write resets it first.
     */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final DataOutputStream bufOut = new DataOutputStream(buf);
    private DataOutputStream out;
    private FileOutputStream fileOut;
    /**
     * Offset at which the next node will start; it counts the 8-byte header and every byte passed
     * to out.
     */
    private long position;
    private boolean closed;
    @Nullable
    private PackFileReader.NodeSource readBack;

    private PackFileWriter(Options options, File file) {
        this.options = options;
        this.file = file;
        this.nodes = new FactoryNodes(options);
        this.sum = PackFileHashCalculator.createPack(options);
    }

    /**
     * Creates or replaces the pack file.
     */
    public static PackFileWriter create(Options options, File file) throws IOException {
        PackFileWriter w = new PackFileWriter(options, file);
        // The absolute form gives a bare relative name such as "x" a parent directory instead of
        // null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        // Passing false truncates, so an existing file at this path is replaced.
        w.fileOut = new FileOutputStream(file, false);
        w.out = new DataOutputStream(new BufferedOutputStream(w.fileOut, 64 * 1024));
        w.out.write(MAGIC);
        w.out.writeInt(VERSION);
        // Four magic bytes plus the 4-byte int version, so the first node starts at offset 8.
        w.position = MAGIC.length + 4;
        return w;
    }

    /**
     * Continues a finished pack: its nodes are kept, its index is replaced on close.
     */
    public static PackFileWriter append(Options options, File file) throws IOException {
        PackFileWriter w = new PackFileWriter(options, file);
        // The old index only supplies deleted flags; offsets come from the scan below.
        NodeIndex old = NodeIndex.read(options, file);
        long indexStart = -1;
        try (PackFileReader.NodeSource src = new PackFileReader.NodeSource(file)) {
            RawNode raw = new RawNode();
            // Starts after the header; the version is not checked here.
            long pos = MAGIC.length + 4;
            long length = file.length();
            // Walks node by node, each raw node giving its own length, until the index node;
            // everything from the index on is cut off below.
            while (pos < length) {
                raw.read(options, src.at(pos));
                if (raw.getType() == NodeType.Index) {
                    indexStart = pos;
                    break;
                }
                NodeIndex.IndexEntry e = old.get(raw.getHash());
                // Keeps the deleted flag of the old index; a hash the old index lacks counts as
                // not deleted.
                w.entries.put(raw.getHash(), new NodeIndex.IndexEntry(raw.getHash(), raw.getType(), pos, e != null && e.isDeleted()));
                // Adding the hashes in file order rebuilds the pack hash so far, and nodes written
                // later extend it.
                w.sum.add(raw.getHash());
                pos += raw.getLength();
            }
        }
        // Reached when the scan hits the end of the file without finding an index node.
        if (indexStart < 0) {
            throw new IOException("pack has no index: " + file);
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Drops the old index so new nodes start where it began; close writes a fresh index
            // after them.
            raf.setLength(indexStart);
        }
        w.position = indexStart;
        // Opens in append mode so bytes go after the truncated end, where position already points.
        w.fileOut = new FileOutputStream(file, true);
        w.out = new DataOutputStream(new BufferedOutputStream(w.fileOut, 64 * 1024));
        return w;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("pack already closed: " + file);
        }
    }

    /**
     * Expects the node's bytes in buf; the entry gets the offset before they are added, e.g. at
     * position 8 a 30-byte node gets offset 8 and position becomes 38.
     */
    private void put(Hash hash, NodeType type) throws IOException {
        entries.put(hash, new NodeIndex.IndexEntry(hash, type, position, false));
        sum.add(hash);
        position += buf.size();
        buf.writeTo(out);
    }

    /**
     * Serializes the node into memory and appends it unless its hash is already in this pack.
     */
    private <N extends Node> N append(ExceptionalFunction<N, DataOutput, IOException> writer) throws IOException {
        checkOpen();
        buf.reset();
        N node = writer.apply(bufOut);
        // Flushes so buf holds every byte before its size is taken.
        bufOut.flush();
        // The hash is known only after the writer ran, so a duplicate is still serialized and its
        // bytes are then dropped.
        if (!entries.containsKey(node.getHash())) {
            put(node.getHash(), node.getType());
        }
        return node;
    }

    /**
     * Copies a node read elsewhere into this pack.
     */
    public void write(Node node) throws IOException {
        append(o -> {
            // Serializes through the factory but returns the given node itself.
            nodes.writeNode(o, node);
            return node;
        });
    }

    @Override
    public void writeRaw(RawNode rawNode) throws IOException {
        checkOpen();
        // The hash is known up front here, so a duplicate costs no serialization.
        if (entries.containsKey(rawNode.getHash())) {
            return;
        }
        buf.reset();
        rawNode.write(bufOut);
        bufOut.flush();
        put(rawNode.getHash(), rawNode.getType());
    }

    @Override
    public <N extends Node> N writeNode(BufferedNode<N> blueprint) throws IOException {
        checkOpen();
        N node = blueprint.getNode();
        // The blueprint already carries its node, so the duplicate check comes before writing.
        if (!entries.containsKey(node.getHash())) {
            buf.reset();
            blueprint.writeTo(bufOut);
            bufOut.flush();
            put(node.getHash(), node.getType());
        }
        return node;
    }

    @Override
    public NodeHashList writeHashList(List<Hash> hashes) throws IOException {
        return append(o -> nodes.writeHashList(o, hashes));
    }

    @Override
    public NodeBlob writeBlob(Hash streamHash, long streamLength, Hash rootNode) throws IOException {
        return append(o -> nodes.writeBlob(o, streamHash, streamLength, rootNode));
    }

    @Override
    public NodeBlob writeBlob(byte[] data, int offset, int len) throws IOException {
        return append(o -> nodes.writeBlob(o, data, offset, len));
    }

    @Override
    public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
        return append(o -> nodes.writeCommit(o, commit));
    }

    @Override
    public NodeTree writeTree(Tree tree) throws IOException {
        return append(o -> nodes.writeTree(o, tree));
    }

    @Override
    public NodeBlock writeBlock(Compression compression, byte[] data) throws IOException {
        return append(o -> nodes.writeBlock(o, compression, data, FactoryNodes.ArrayOption.Copy));
    }

    @Override
    public NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta meta) throws IOException {
        return append(o -> nodes.writeWizMeta(o, meta));
    }

    /**
     * Marks a node of this pack as deleted in its index; it stays readable until a repack.
     *
     * @return false if the node is not in this pack
     */
    public boolean markDeleted(Hash hash) {
        NodeIndex.IndexEntry e = entries.get(hash);
        if (e == null) {
            return false;
        }
        // Only the in-memory entry changes; the node stays in the file, and the flag reaches disk
        // only through the index written on close.
        entries.put(hash, e.setDeleted(true));
        return true;
    }

    @Nullable
    @Override
    public NodeType getType(Hash id) {
        NodeIndex.IndexEntry e = entries.get(id);
        return e == null ? null : e.getType();
    }

    @Nullable
    private PackFileReader.NodeSource source(Hash id) throws IOException {
        // Unknown hashes and a closed writer both yield null, so callers can move on to other
        // sources.
        if (!entries.containsKey(id) || closed) {
            return null;
        }
        // Pushes buffered bytes to the file so the separate reader sees every node listed in
        // entries.
        out.flush();
        if (readBack == null) {
            readBack = new PackFileReader.NodeSource(file);
        }
        return readBack;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <N extends Node> N readNode(Hash id) throws IOException {
        PackFileReader.NodeSource src = source(id);
        // The node is parsed again from its offset; N is unchecked, so a wrong expected type fails
        // with a ClassCastException where the caller uses the result.
        return src == null ? null : (N) nodes.parse(src.at(entries.get(id).getOffset()));
    }

    @Nullable
    @Override
    public RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException {
        PackFileReader.NodeSource src = source(id);
        return src == null ? null : PackFileReader.readRaw(options, src, entries.get(id).getOffset(), buf);
    }

    @Nullable
    @Override
    public <S extends StatNode> S readStat(Hash id, @Nullable S next) throws IOException {
        PackFileReader.NodeSource src = source(id);
        return src == null ? null : PackFileReader.readStat(options, src, entries.get(id).getOffset(), next);
    }

    /**
     * Writes the index and closes the file. A second call does nothing.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before writing, so a failed close is not retried and later writes fail in checkOpen.
        closed = true;
        try {
            // Every entry goes into the index, deleted ones included.
            BinaryArrayList<NodeIndex.IndexEntry> index = NodeIndex.createEmpty();
            for (NodeIndex.IndexEntry e : entries.values()) {
                index.add(e);
            }
            buf.reset();
            // The index carries the hash of the stored nodes, which does not cover the index node
            // itself.
            nodes.writeIndex(bufOut, sum.getCurrentHash(), index);
            bufOut.flush();
            // The index is counted too, so getSize equals the file length after close.
            position += buf.size();
            buf.writeTo(out);
            out.flush();
            // With fsync on, the bytes are forced to disk before close returns.
            if (options.isFsync()) {
                fileOut.getFD().sync();
            }
        } finally {
            // Runs even if writing the index failed; closing out also closes the buffered and file
            // streams beneath it.
            out.close();
            if (readBack != null) {
                readBack.close();
                readBack = null;
            }
        }
    }

    /**
     * @return the number of bytes written so far; after close the length of the file
     */
    public long getSize() {
        return position;
    }

    /**
     * @return the number of nodes in this pack, without the index
     */
    public long getCount() {
        return entries.size();
    }

    /**
     * @return the entries hash of the nodes written so far, which names the finished pack
     */
    public Hash getCurrentHash() {
        return sum.getCurrentHash();
    }

    /**
     * Hashes the hashes of the nodes of a pack in the order they are stored, without the index.
     */
    public static final class PackFileHashCalculator {
        private final Options options;
        private final List<Hash> hashes = new ArrayList<>();

        private PackFileHashCalculator(Options options) {
            this.options = options;
        }

        public static PackFileHashCalculator createPack(Options options) {
            return new PackFileHashCalculator(options);
        }

        public void add(Hash hash) {
            hashes.add(hash);
        }

        /**
         * Recomputed on each call from the magic and then each hash in the order added, so the
         * cost grows with the node count; with no nodes it is the hash of the magic alone.
         */
        public Hash getCurrentHash() {
            HashCalculator hc = Lang.getHashCalculator(options.getHashAlgorithm());
            hc.update(PackFileWriter.MAGIC);
            for (Hash h : hashes) {
                hc.update(h);
            }
            return new Hash(hc.getHashBytes());
        }
    }
}
