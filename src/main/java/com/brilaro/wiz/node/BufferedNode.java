package com.brilaro.wiz.node;

import com.brilaro.wiz.Node;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A node already serialized into memory, so its hash is known before it is stored anywhere.
 */
public final class BufferedNode<N extends Node> {
    private final N node;
    private final byte[] bytes;
    private final int length;

    BufferedNode(N node, byte[] bytes, int length) {
        this.node = node;
        this.bytes = bytes;
        this.length = length;
    }

    public N getNode() {
        return node;
    }

    /**
     * Writes the serialized node, exactly as FactoryNodes.parse reads it.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.write(bytes, 0, length);
    }
}
