package com.brilaro.wiz.tree;

import std.BinaryArrayList;

/**
 * A tree whose entries can be put; entries stay ordered by name, and one name holds one entry.
 */
public class WriteableTree extends Tree {

    WriteableTree(BinaryArrayList<TreeEntry> entries) {
        super(entries);
    }

    public static WriteableTree createMutable() {
        return new WriteableTree(new BinaryArrayList<>(8, ENTRY_COMPARATOR));
    }

    /**
     * Replaces an entry of the same name.
     */
    public void putEntry(TreeEntry entry) {
        getEntriesInternal().putElement(entry);
    }
}
