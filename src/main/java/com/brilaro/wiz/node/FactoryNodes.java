/*
 * Builds nodes of each type, fills them through their package-private init methods, and writes
 * them either straight to a DataOutput or into an in-memory buffer. parse does the reverse,
 * starting from the type byte. Each write method first calls init with options, type and
 * compression, then the type-specific init, and then serializes the node, which is also what sets
 * the node's hash. calculateHash and NodeHashList use a discarding output to get the hash without
 * storing any bytes. Trees and hash lists use the configured compression, blocks take the
 * compression the caller passes, and commits, metadata, blobs and indexes are written
 * uncompressed.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.Compression;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.tree.Tree;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import std.BinaryArrayList;

/**
 * Creates, serializes and parses nodes. A node is stored as its type byte followed by what
 * AbsNode writes.
 */
public final class FactoryNodes {
    /**
     * Shared by every node this factory creates or parses.
     */
    private final Options options;

    public FactoryNodes(Options options) {
        this.options = options;
    }

    /**
     * Whether a node keeps the caller's array or a copy of it.
     */
    public enum ArrayOption {
        Reference,
        Copy
    }

    /**
     * Reads one node, starting at its type byte.
     */
    public Node parse(DataInput in) throws IOException {
        // The type byte picks the concrete class, and the node's own read then consumes the rest,
        // with the type already taken from the stream.
        NodeType type = NodeType.fromId(in.readByte());
        AbsNode node = create(type);
        node.read(options, type, in);
        return node;
    }

    private static AbsNode create(NodeType type) {
        switch (type) {
            case Blob:
                return new NodeBlob();
            case Tree:
                return new NodeTree();
            case Commit:
                return new NodeCommit();
            case HashList:
                return new NodeHashList();
            case Block:
                return new NodeBlock();
            case Index:
                return new NodeIndex();
            case WizMeta:
                return new NodeWizMeta();
            default:
                throw new IllegalArgumentException(String.valueOf(type));
        }
    }

    /**
     * Computes the hash of the node from its content again and replaces the hash it carries.
     */
    public void calculateHash(Node node) throws IOException {
        ((AbsNode) node).write(discarding());
    }

    public void writeNode(DataOutput out, Node node) throws IOException {
        ((AbsNode) node).write(out);
    }

    /**
     * A sink that drops every byte, so writing a node to it only produces the hash.
     */
    static DataOutput discarding() {
        return new DataOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) {
            }
        });
    }

    /**
     * Serializes into a growable array; flushing before toByteArray makes sure every written byte
     * reaches the array, whose length is then exactly the node's size.
     */
    private <N extends AbsNode> BufferedNode<N> buffer(N node) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        node.write(out);
        out.flush();
        byte[] b = bytes.toByteArray();
        return new BufferedNode<>(node, b, b.length);
    }

    private NodeBlock block(Compression compression, byte[] data, int len, ArrayOption option) {
        NodeBlock n = new NodeBlock();
        n.init(options, NodeType.Block, compression);
        // With Reference the node shares data, so the caller must not change it until the node has
        // been written. Copy trims the array to len bytes; for example, a 65536-byte buffer
        // holding 1000 bytes becomes a 1000-byte array.
        n.initBlock(option == ArrayOption.Copy ? Arrays.copyOf(data, len) : data, len);
        return n;
    }

    /**
     * The block holds a copy, so the caller may reuse data.
     */
    public BufferedNode<NodeBlock> bufferBlock(Compression compression, byte[] data, int len) throws IOException {
        return buffer(block(compression, data, len, ArrayOption.Copy));
    }

    /**
     * The whole array becomes the block, so len is data.length.
     */
    public NodeBlock writeBlock(DataOutput out, Compression compression, byte[] data, ArrayOption option) throws IOException {
        NodeBlock n = block(compression, data, data.length, option);
        n.write(out);
        return n;
    }

    public BufferedNode<NodeTree> bufferTree(Tree tree) throws IOException {
        return buffer(tree(tree));
    }

    private NodeTree tree(Tree tree) {
        NodeTree n = new NodeTree();
        // Trees follow the configured compression.
        n.init(options, NodeType.Tree, options.getCompression());
        n.initTree(tree);
        return n;
    }

    public NodeTree writeTree(DataOutput out, Tree tree) throws IOException {
        NodeTree n = tree(tree);
        n.write(out);
        return n;
    }

    public NodeHashList writeHashList(DataOutput out, List<Hash> hashes) throws IOException {
        NodeHashList n = new NodeHashList();
        n.init(options, NodeType.HashList, options.getCompression());
        n.initList(hashes);
        n.write(out);
        return n;
    }

    public NodeCommit writeCommit(DataOutput out, NodeCommit.Commit commit) throws IOException {
        NodeCommit n = new NodeCommit();
        // Commits are always stored uncompressed.
        n.init(options, NodeType.Commit, Compression.None);
        n.initCommit(commit);
        n.write(out);
        return n;
    }

    public NodeWizMeta writeWizMeta(DataOutput out, NodeWizMeta.WizMeta meta) throws IOException {
        NodeWizMeta n = new NodeWizMeta();
        n.init(options, NodeType.WizMeta, Compression.None);
        n.initMeta(meta);
        n.write(out);
        return n;
    }

    /**
     * A blob embedding len bytes of data from offset.
     */
    public NodeBlob writeBlob(DataOutput out, byte[] data, int offset, int len) throws IOException {
        NodeBlob n = new NodeBlob();
        n.init(options, NodeType.Blob, Compression.None);
        // An embedded blob carries its bytes inside the node itself, unlike the reference form
        // below.
        n.initBlobEmbedded(data, offset, len);
        n.write(out);
        return n;
    }

    /**
     * A blob whose content lies in the blocks of the hash list rootNode.
     */
    public NodeBlob writeBlob(DataOutput out, Hash streamHash, long streamLength, Hash rootNode) throws IOException {
        NodeBlob n = new NodeBlob();
        n.init(options, NodeType.Blob, Compression.None);
        n.initBlobReference(streamHash, streamLength, rootNode);
        n.write(out);
        return n;
    }

    /**
     * The index is written uncompressed, so that it can be found from the end of a pack.
     */
    public NodeIndex writeIndex(DataOutput out, Hash entriesHash, BinaryArrayList<NodeIndex.IndexEntry> entries) throws IOException {
        NodeIndex n = new NodeIndex();
        n.init(options, NodeType.Index, Compression.None);
        n.initIndex(entriesHash, entries);
        n.write(out);
        return n;
    }
}
