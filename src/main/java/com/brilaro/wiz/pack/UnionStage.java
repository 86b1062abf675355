package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.tree.MergeTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

import std.ExceptionalFunction;

/**
 * A stage seen together with the commit it builds on: the current tree is the commit's tree with
 * the staged changes merged in, and reads find nodes of both.
 */
public final class UnionStage {
    private final Stage stage;
    @Nullable
    private final NodeCommit base;
    @Nullable
    private MergeTree current;

    /**
     * @param base the commit the stage builds on, null for none
     */
    public UnionStage(Stage stage, @Nullable NodeCommit base) {
        this.stage = stage;
        this.base = base;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Writes the stream of the writer as the blob at path, replacing what was there.
     */
    public <R> BlobWriter.StreamInfo<R> write(NamePath path, ExceptionalFunction<R, OutputStream, IOException> writer) throws IOException {
        current = null;
        return stage.putBlob(path, writer);
    }

    /**
     * Removes the path with everything below it.
     */
    public void remove(NamePath path) throws IOException {
        current = null;
        stage.remove(path);
    }

    /**
     * Moves the entry at src to dst, replacing what was there.
     */
    public void move(NamePath src, NamePath dst) throws IOException {
        MergeTree tree = getCurrentTree();
        current = null;
        stage.move(tree, src, dst, false);
    }

    /**
     * Creates the directory and its parents.
     */
    public void putDir(NamePath path) throws IOException {
        current = null;
        stage.putDir(path);
    }

    /**
     * @return null if there is no blob at path
     */
    @Nullable
    public <R> BlobWriter.StreamInfo<R> read(NamePath path, ExceptionalFunction<R, InputStream, IOException> reader) throws IOException {
        MergeTree.TreeNode node = getCurrentTree().getRoot().getFromTree(path);
        if (!(node instanceof MergeTree.TreeNodeBlob) || node.isDeleted()) {
            return null;
        }
        return stage.getBlob(((MergeTree.TreeNodeBlob) node).getBlob(), reader);
    }

    /**
     * @return null if there is no such blob
     */
    @Nullable
    public <R> BlobWriter.StreamInfo<R> read(Hash blob, ExceptionalFunction<R, InputStream, IOException> reader) throws IOException {
        return stage.getBlob(blob, reader);
    }

    /**
     * The tree of the base commit with the staged changes merged in; deleted entries are kept and
     * marked as deleted. The view must not be changed.
     */
    public MergeTree getCurrentTree() throws IOException {
        if (base == null) {
            return stage.getTree();
        }
        if (current == null) {
            MergeTree tree = MergeTree.load(stage.getUnifiedReader(), base.getCommit(), NodeCommit.TreeKind.HIERARCHICAL);
            tree.getRoot().mergeTree(stage.getTree().getRoot());
            current = MergeTree.unmodifiable(tree);
        }
        return current;
    }

    @Nullable
    public Node getNode(Hash hash) throws IOException {
        return stage.getUnifiedReader().readNode(hash);
    }
}
