package com.brilaro.wiz.tree;

import com.brilaro.wiz.NodeReader;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import std.BinaryArrayList;

/**
 * Presents the entries of a stored tree as merge tree nodes, converting each entry when it is
 * first accessed. Subtrees become lazy directories that read their tree on first use.
 */
final class LazyBinaryConverterList {
    private LazyBinaryConverterList() {
    }

    /**
     * The entries must be ordered by name, as a stored tree holds them.
     */
    static BinaryArrayList<MergeTree.TreeNode> wrap(NodeReader reader, List<TreeEntry> entries) {
        return BinaryArrayList.wrap(new Converting(reader, entries), MergeTree.ENTRY_COMPARATOR);
    }

    private static final class Converting extends AbstractList<MergeTree.TreeNode> {
        private final NodeReader reader;
        /**
         * Holds TreeEntry objects until they are converted into TreeNode objects.
         */
        private final List<Object> items;

        Converting(NodeReader reader, List<TreeEntry> entries) {
            this.reader = reader;
            this.items = new ArrayList<>(entries);
        }

        @Override
        public MergeTree.TreeNode get(int index) {
            Object o = items.get(index);
            if (o instanceof TreeEntry) {
                TreeEntry e = (TreeEntry) o;
                MergeTree.TreeNode node;
                if (e.getType() == TreeEntryType.Tree) {
                    node = new MergeTree.TreeNodeDirLazy(reader, e.getObject(), e.getName(), e.getAttributes(), e.getForks());
                } else {
                    node = MergeTree.TreeNodeBlob.createBlob(e);
                }
                items.set(index, node);
                return node;
            }
            return (MergeTree.TreeNode) o;
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public MergeTree.TreeNode set(int index, MergeTree.TreeNode element) {
            MergeTree.TreeNode old = get(index);
            items.set(index, element);
            return old;
        }

        @Override
        public void add(int index, MergeTree.TreeNode element) {
            items.add(index, element);
            modCount++;
        }

        @Override
        public MergeTree.TreeNode remove(int index) {
            MergeTree.TreeNode old = get(index);
            items.remove(index);
            modCount++;
            return old;
        }
    }
}
