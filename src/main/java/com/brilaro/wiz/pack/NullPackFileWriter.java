/*
 * Implements the node reader and writer without storing anything: each write serializes through
 * FactoryNodes into a fresh in-memory buffer that is then dropped, and returns the resulting node
 * object. Every read and type lookup returns null, writeRaw does nothing, and both writeBlob
 * variants throw Panic. Each call uses its own buffer, so no buffer state is shared between calls.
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
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.tree.Tree;

import io.Streams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.Panic;
import std.ThreadSafe;

/**
 * Writes into the DevNull.
 */
public class NullPackFileWriter implements NodeReader, ThreadSafe, NodeWriter {

    /**
     * Factory that does the actual serialization, built from the options passed to create.
     */
    private final FactoryNodes nodes;


    private NullPackFileWriter(Options options) {
        this.nodes = new FactoryNodes(options);
    }

    public static NullPackFileWriter create(Options opts) {
        return new NullPackFileWriter(opts);
    }


    @Override
    public NodeHashList writeHashList(List<Hash> data) throws IOException {
        return nullWrite(obj -> nodes.writeHashList(obj, data));
    }

    @Override
    public NodeBlob writeBlob(Hash blobHash, long totLen, Hash totHash) throws IOException {
        throw new Panic("not implemented");
    }

    @Override
    public NodeBlob writeBlob(byte[] commonSmallBlob, int chunkCount, int dataBlockBits ) throws IOException {
        throw new Panic("not implemented");
    }


    @Override
    public NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException {
        return nullWrite(obj -> nodes.writeCommit(obj, commit));
    }


    @Override
    public NodeTree writeTree(Tree tree) throws IOException {
        return nullWrite(obj -> nodes.writeTree(obj, tree));
    }

    /**
     * Returns the tree as a buffered node without writing it; the result fits the BufferedNode
     * parameter of writeNode.
     */
    public BufferedNode<NodeTree> bufferTree(Tree tree) throws IOException {
        return nodes.bufferTree(tree);
    }

    /**
     * The comp argument is not passed on: the block is always built with Compression.None and the
     * Reference array option.
     */
    @Override
    public NodeBlock writeBlock(Compression comp, byte[] data) throws IOException {
        return nullWrite(obj -> nodes.writeBlock(obj, Compression.None, data, FactoryNodes.ArrayOption.Reference));
    }

    @Override
    public NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta meta) throws IOException {
        return nullWrite(obj -> nodes.writeWizMeta(obj, meta));
    }

    @Override
    @Nullable
    public NodeType getType(Hash id) throws IOException {
        // does not write anything, so it will never read anything
        return null;
    }

    @Nullable
    @Override
    public Node readNode(Hash id) throws IOException {
        return null;
    }

    @Override
    public void writeRaw(RawNode rawNode) throws IOException {
        // ignore
    }

    @Nullable
    @Override
    public RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException {
        return null;
    }

    /**
     * Serializes the blueprint into memory, then parses those bytes back with FactoryNodes so the
     * caller gets a node instance; the cast assumes the parsed node has the blueprint's type N.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <N extends Node> N writeNode(BufferedNode<N> blueprint) throws IOException {
        Streams.ByteArrayOutputStream out = new Streams.ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(out);
        blueprint.writeTo(stream);
        stream.flush();
        // Reads just the out.size() bytes written, taken from the buffer's backing array.
        DataInputStream instream = new DataInputStream(new ByteArrayInputStream(out.getBackingArray(), 0, out.size()));

        // recreate physical instance, which is a waste of memory but ok, we actually write nothing
        return (N) nodes.parse(instream);
    }

    @Nullable
    @Override
    public StatNode readStat(Hash id, @Nullable StatNode next) throws IOException {
        return null;
    }

    /**
     * Gives the writer function a DataOutputStream over a new in-memory buffer and returns
     * whatever node it builds; the buffer goes out of scope afterwards, so the written bytes are
     * discarded.
     */
    private <N> N nullWrite(ExceptionalFunction<N, DataOutput, IOException> out) throws IOException {
        Streams.ByteArrayOutputStream write = new Streams.ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(write);
        return out.apply(stream);
    }

}
