/*
 * Reads every node in every pack file under a repository directory and turns each one into a
 * ReferenceNode that lists the hashes it points to. On top of that it builds a walk over the nodes
 * that can be reached. visitPacks is the one place that reads packs: createIndex and getAllNodes
 * collect its output into maps keyed by hash, and trace walks that index breadth-first, starting
 * from roots such as those returned by getRoots. A hash stored in several packs yields one
 * ReferenceNode for each copy. The tmp blob buffer is shared by every visitPacks call on the same
 * instance.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.node.StatNodeBlob;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.profiler.Chrono;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.root.Tag;
import com.brilaro.wiz.root.TagList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Lang;
import std.concurrent.Progress;

/**
 * A low level component which walks through all packed nodes.
 * The resulting flat list may contain duplicates
 */

public class NodeWalker {
    private final StatNodeBlob tmp = new StatNodeBlob();
    private final File baseDir;
    private final Options options;

    public NodeWalker(Options options, File baseDir) {
        this.baseDir = baseDir;
        this.options = options;
    }

    /**
     * iterates iteratively all reachable nodes starting at roots, based on an in-memory index of all packed nodes
     */

    public void trace(List<Hash> roots, ExceptionalFunction<Boolean, ReferenceNode, IOException> visitor, @Nullable Progress<Float> progress) throws IOException {
        Chrono chrono = Chrono.start();
        if (progress == null) {
            progress = Progress.ProgressBuilder.noProgress();
        }
        // Progress is split into two sub-progresses: the first reports building the index and the
        // second reports the walk.
        List<Progress<Float>> subProgresses = Progress.ProgressBuilder.createSubProgress(progress, 0.3F, 0.7F);
        Map<Hash, ArrayList<ReferenceNode>> index = createIndex(subProgresses.get(0));
        // max is the number of distinct hashes, while p counts every ReferenceNode visited,
        // including duplicate copies. For example, if the whole index holds 10 hashes and one of
        // them is stored twice, walking all of them ends at p / max = 11/10.
        long max = index.size();
        long p = 0;
        chrono.print(getClass(), "in-memory index created");
        // remaining works as a first-in first-out queue: hashes are taken from the front and
        // appended at the end, so the walk is breadth-first. Null hashes, for example ones coming
        // from the roots list, are skipped.
        List<Hash> remaining = new LinkedList<>(roots);
        Set<Hash> alreadyResolved = new HashSet<>(); //avoid loops if our assumption about reoccurring hashes for different files fails
        while (!remaining.isEmpty()) {
            Hash hash = remaining.remove(0);
            if (hash != null) {
                if (!alreadyResolved.contains(hash)) {
                    alreadyResolved.add(hash);
                    ArrayList<ReferenceNode> nodes = index.get(hash);
                    // A reachable hash that has no packed copy aborts the walk with an
                    // IOException.
                    if (nodes == null || nodes.isEmpty()) {
                        throw new IOException("the node " + hash + " is unkown");
                    }
                    int sz = nodes.size();
                    // Every copy of the hash is offered to the visitor and each copy's children
                    // are queued. Because of alreadyResolved, the hash itself is expanded only
                    // once.
                    for (int i = 0; i < sz; i++) {
                        ReferenceNode node = nodes.get(i);
                        // When the visitor returns false, trace returns at once and skips the
                        // final progress animation.
                        if (!visitor.apply(node)) {
                            //expected behavior
                            return;
                        }
                        p++;
                        subProgresses.get(1).publishProgress(p / (float) max);

                        remaining.addAll(node.getChildren());
                    }

                }
            }
        }
        chrono.print(getClass(), "tracing complete");
        // Brings the overall progress to 1 by animating from the last ratio of the walk.
        Progress.ProgressBuilder.animate(progress, p / (float) max, 1F, 300);

    }

    /**
     * @return the commits referenced by all heads, tags and tag lists
     */

    public List<Hash> getRoots() throws IOException {
        // Roots are collected from heads, tags and tag lists, in that order. The list may contain
        // the same commit more than once, and files that read as null are skipped.
        List<Hash> list = new ArrayList<>();
        File dir = new File(baseDir, "refs/heads");
        if (dir.exists()) {
            List<String> heads = Head.getHeads(dir);
            for (String s : heads) {
                Head head = Head.read(new File(baseDir, "refs/heads"), s);
                if (head != null) {
                    list.add(head.getCommit());
                }
            }
        } else {
            // Only a missing heads directory is logged. Missing tags or lists directories are
            // treated as empty without a message.
            LoggerFactory.getLogger(getClass()).warn("expected that {} is an existing directory, but is not", dir);
        }
        dir = new File(baseDir, "refs/tags");
        if (dir.exists()) {
            for (String tag : Tag.getTags(dir)) {
                Tag tagFile = Tag.read(new File(baseDir, "refs/tags"), tag);
                if (tagFile != null) {
                    list.add(tagFile.getCommit());
                }
            }
        }
        dir = new File(baseDir, "refs/lists");
        if (dir.exists()) {

            // The names of tag lists are listed with Tag.getTags. Each file is then read as a
            // TagList, and every tag in it adds its commit.
            for (String tagList : Tag.getTags(dir)) {
                TagList tagFile = TagList.read(new File(baseDir, "refs/lists"), tagList);
                if (tagFile != null) {
                    for (Tag tmp : tagFile.getTags()) {
                        list.add(tmp.getCommit());
                    }
                }
            }
        }
        return list;
    }

    public List<File> getPackFiles() {
        return Util.getPackFiles(baseDir);
    }

    /**
     * visits all nodes of all pack files
     */
    public void visitPacks(ExceptionalFunction<Boolean, ReferenceNode, IOException> visitor, @Nullable Progress<Float> progress) throws IOException {
        List<File> bulk = getPackFiles();
        for (int i = 0; i < bulk.size(); i++) {
            File file = bulk.get(i);
            // Progress is published before each file as index divided by file count. With 4 files
            // this reports 0, 0.25, 0.5 and 0.75, so it never reaches 1 from here.
            if (progress != null) {
                progress.publishProgress(i / (float) bulk.size());
            }
            // Files that PackFileReader does not recognise as pack files are skipped.
            if (PackFileReader.isPackFile(options, file)) {
                PackFileReader reader = PackFileReader.open(options, file);
                try {
                    // When the visitor returns false, only the iteration over the current pack
                    // ends; the outer loop still goes on to the remaining files.
                    reader.forEach((entry) -> {
                        try {
                            List<Hash> cs;

                            switch (entry.getType()) {
                                case Blob:
                                    // Blobs are read with readStat into the shared tmp buffer
                                    // instead of being read as full nodes. Only reference-encoded
                                    // blobs have a child, and its hash is passed through Hash.copy
                                    // before tmp is used for the next blob.
                                    StatNodeBlob nodeBlob = reader.readStat(entry.getHash(), tmp);
                                    //references are not external raw data but other wiz nodes
                                    if (nodeBlob.getEncoding() == NodeBlob.DataEncoding.Reference) {
                                        cs = create(Hash.copy(nodeBlob.getReferenceHash()));
                                    } else {
                                        cs = create();
                                    }
                                    break;
                                case Tree:
                                    NodeTree tree = reader.readNode(entry.getHash());
                                    // Each tree entry contributes its object, attributes and forks
                                    // hashes, and create drops any that are null.
                                    List<Hash> treeChildren = new ArrayList<>(Lang.castInt(tree.getTree().size()));
                                    tree.getTree().visit(t -> {
                                        treeChildren.addAll(create(t.getObject(), t.getAttributes(), t.getForks()));
                                        return true;
                                    });
                                    cs = treeChildren;
                                    break;
                                case Commit:
                                    NodeCommit commit = reader.readNode(entry.getHash());
                                    // The children of a commit are its tree and its relational
                                    // tree only; parent commits are not listed.
                                    cs = create(commit.getCommit().getTree(), commit.getCommit().getRelationalTree());
                                    break;
                                case HashList:
                                    NodeHashList nodeHashList = reader.readNode(entry.getHash());
                                    // The children of a hash list are its getChildren list,
                                    // followed by every hash produced by iterating over the node.
                                    cs = new ArrayList<>(nodeHashList.getChildren());
                                    for (Hash h : nodeHashList
                                    ) {
                                        cs.add(h);
                                    }
                                    break;
                                default:
                                    cs = create();
                            }
                            return (visitor.apply(new MyRefNode(entry.getHash(), entry.getType(), file, cs))) ? VisitResult.Continue : VisitResult.Terminate;
                        } catch (NullPointerException e) {
                            throw new IOException("detected a packfile corruption: Cannot resolve " + entry.getHash() + " in " + file, e);
                        }
                    });
                } finally {
                    // The reader is closed even if the visitor or the decoding throws.
                    reader.close();
                }

            }
        }
    }

    public Map<Hash, ArrayList<ReferenceNode>> createIndex(@Nullable Progress<Float> progress) throws IOException {
        // Every copy of a hash is appended in the order the packs are read, so one key can map to
        // several ReferenceNodes. Using a TreeMap requires Hash to be comparable.
        TreeMap<Hash, ArrayList<ReferenceNode>> index = new TreeMap<>();
        visitPacks(node -> {
            ArrayList<ReferenceNode> c = index.get(node.getHash());
            if (c == null) {
                c = new ArrayList<>(2);
                index.put(node.getHash(), c);
            }
            c.add(node);
            return true;
        }, progress);
        return index;
    }

    public Map<Hash, Integer> getAllNodes() throws IOException {
        // Counts how often each hash occurs across all packs. A value above 1 means the node is
        // stored more than once, for example once in each of two packs.
        HashMap<Hash, Integer> index = new HashMap<>();
        visitPacks(node -> {
            Integer c = index.get(node.getHash());
            if (c == null) {
                index.put(node.getHash(), 1);
            } else {
                index.put(node.getHash(), c + 1);
            }
            return true;
        }, null);
        return index;
    }


    /**
     * Returns the shared, immutable empty list used for nodes that have no children.
     */
    private static List<Hash> create() {
        return Collections.emptyList();
    }

    /**
     * Drops null arguments, so the list of children never contains null. For example, a commit
     * without a relational tree yields exactly one child.
     */
    private static List<Hash> create(Hash... h) {
        List<Hash> hashes = new ArrayList<>(h.length);
        for (Hash hash : h) {
            if (hash != null) {
                hashes.add(hash);
            }
        }
        return hashes;
    }

    /**
     * Decoded view of one packed copy of a node: its hash, its type, the pack file that holds it,
     * and the hashes it points to.
     */
    public interface ReferenceNode {
        /**
         * @return a never-null list of child-hashes
         */
        List<Hash> getChildren();

        Hash getHash();

        File getPackFile();

        NodeType getType();
    }

    /**
     * Simple holder that keeps the values given to its constructor, including the list of
     * children.
     */
    private static class MyRefNode implements ReferenceNode {
        private final Hash hash;
        private final NodeType type;
        private final File file;
        private final List<Hash> children;

        public MyRefNode(Hash hash, NodeType type, File file, List<Hash> children) {
            this.hash = hash;
            this.type = type;
            this.file = file;
            this.children = children;
        }

        @Override
        public File getPackFile() {
            return file;
        }

        @Override
        public Hash getHash() {
            return hash;
        }

        @Override
        public List<Hash> getChildren() {
            return children;
        }

        @Override
        public NodeType getType() {
            return type;
        }


    }


}
