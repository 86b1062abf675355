package com.brilaro.wiz.tree;

/**
 * The kind of a tree entry. The ordinal is stored in the low nibble of the entry byte, so the
 * order of the constants is part of the format.
 */
public enum TreeEntryType {
    Blob,
    Tree;

    private static final TreeEntryType[] VALUES = values();

    public int getId() {
        return ordinal();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an unknown id.
     */
    public static TreeEntryType fromId(int id) {
        return VALUES[id];
    }
}
