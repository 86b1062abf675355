package com.brilaro.wiz;

import com.brilaro.wiz.node.BufferedNode;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeBlock;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.tree.Tree;

import java.io.IOException;
import java.util.List;

/**
 * Writes nodes and returns them with their hash.
 */
public interface NodeWriter {

    NodeHashList writeHashList(List<Hash> hashes) throws IOException;

    /**
     * Writes a blob whose content lies in the blocks of the hash list rootNode.
     *
     * @param streamHash   the hash of the content stream
     * @param streamLength the length of the content in bytes
     * @param rootNode     the hash list of the content blocks
     */
    NodeBlob writeBlob(Hash streamHash, long streamLength, Hash rootNode) throws IOException;

    /**
     * Writes a blob that embeds len bytes of data from offset.
     */
    NodeBlob writeBlob(byte[] data, int offset, int len) throws IOException;

    NodeCommit writeCommit(NodeCommit.Commit commit) throws IOException;

    NodeTree writeTree(Tree tree) throws IOException;

    NodeBlock writeBlock(Compression compression, byte[] data) throws IOException;

    NodeWizMeta writeWizMeta(NodeWizMeta.WizMeta meta) throws IOException;

    /**
     * Copies the stored bytes of a node as they are.
     */
    void writeRaw(RawNode rawNode) throws IOException;

    <N extends Node> N writeNode(BufferedNode<N> blueprint) throws IOException;
}
