/*
 * Wraps a single Tree as a node: onWrite hands serialization to the tree, onRead replaces it with
 * one parsed using this node's options, and getTree throws IllegalStateException until initTree or
 * onRead has set it.
 */
package com.brilaro.wiz.node;

import com.brilaro.wiz.tree.Tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NodeTree extends AbsNode {
    private Tree tree;


    NodeTree() {
    }

    void initTree(Tree tree) {
        this.tree = tree;
    }

    @Override
    protected void onWrite(DataOutput dataOutput) throws IOException {
        tree.write(dataOutput);
    }

    @Override
    protected void onRead(DataInput dataInput, int supposedBytes) throws IOException {
        tree = Tree.read(getOptions(), dataInput);
    }

    public Tree getTree() {
        if (tree == null) {
            throw new IllegalStateException();
        }
        return tree;
    }
}
