package com.brilaro.wiz;

import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Reads nodes by hash. Every method answers null for an unknown hash.
 */
public interface NodeReader {

    @Nullable
    NodeType getType(Hash id) throws IOException;

    /**
     * The caller names the expected node class; a node of another class fails with a
     * ClassCastException at the caller.
     */
    @Nullable
    <N extends Node> N readNode(Hash id) throws IOException;

    /**
     * Reads the stored bytes of a node into buf, or into a new RawNode if buf is null.
     */
    @Nullable
    RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException;

    /**
     * Reads the header of a node (and for blobs their encoding) into next, or into a new instance
     * if next is null.
     */
    @Nullable
    <S extends StatNode> S readStat(Hash id, @Nullable S next) throws IOException;
}
