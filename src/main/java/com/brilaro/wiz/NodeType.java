package com.brilaro.wiz;

/**
 * The kind of a stored node. The id is the first byte of every node and part of its hash.
 */
public enum NodeType {
    Blob(1),
    Tree(2),
    Commit(3),
    HashList(4),
    Block(5),
    Index(6),
    WizMeta(7);

    private final byte id;

    NodeType(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }

    public static NodeType fromId(byte id) throws java.io.IOException {
        for (NodeType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        throw new java.io.IOException("unknown node type " + id);
    }
}
