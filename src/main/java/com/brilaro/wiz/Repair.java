/*
 * Copies every commit of a damaged repository whose whole file tree can still be read intact into
 * one new pack of a fresh repository. First it opens each pack under src/packs, rereads every node
 * and recomputes its hash. Each hash that still matches is mapped to the reader that holds it, and
 * commits are collected on the way. Then it replays the commits oldest first, walks each one's
 * nodes with reachable and copies the raw bytes of nodes not yet written. Finally it names the
 * pack by its hash, registers it and points master at the newest commit it copied.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.PackFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * Rebuilds a damaged repository into a new one from the nodes that can still be read and whose
 * content matches their hash.
 */
public final class Repair {
    private final File src;
    private final File dst;

    public enum RepairMode {
        /**
         * Every commit whose files are complete is taken over; the head "master" points at the
         * newest of them.
         */
        FULL_HISTORY_REBUILD
    }

    /**
     * @param src the damaged repository
     * @param dst the folder of the new repository
     */
    public Repair(File src, File dst) {
        this.src = src;
        this.dst = dst;
    }

    public void repair(Options options, RepairMode mode) throws IOException {
        // Only nodes whose recomputed hash equals their stored hash enter this map. If a hash is
        // sound in several packs, the reader seen last is kept.
        Map<Hash, PackFileReader> sound = new HashMap<>();
        List<PackFileReader> readers = new ArrayList<>();
        List<NodeCommit> commits = new ArrayList<>();
        FactoryNodes nodes = new FactoryNodes(options);
        try {
            for (File pack : io.Files.listRecursive(new File(src, "packs"))) {
                if (!PackFileReader.isPackFile(options, pack)) {
                    continue;
                }
                PackFileReader reader;
                try {
                    // A pack that cannot be opened is skipped as a whole, so the other packs stay
                    // usable.
                    reader = PackFileReader.open(options, pack);
                } catch (IOException e) {
                    LoggerFactory.getLogger(getClass()).warn("skipping unreadable pack {}", pack, e);
                    continue;
                }
                // Readers stay open until the outer finally, because the copy phase reads raw
                // nodes through them again.
                readers.add(reader);
                reader.forEach(entry -> {
                    try {
                        Node n = reader.readNode(entry.getHash());
                        // The hash is recomputed from the node's content, so a node whose bytes
                        // changed ends up with a different hash and is left out of sound.
                        nodes.calculateHash(n);
                        if (n.getHash().equals(entry.getHash())) {
                            sound.put(entry.getHash(), reader);
                            if (n instanceof NodeCommit) {
                                commits.add((NodeCommit) n);
                            }
                        }
                    } catch (IOException | RuntimeException e) {
                        // A read or parse failure skips only this node. The walk goes on because
                        // the lambda still returns Continue.
                        LoggerFactory.getLogger(getClass()).warn("skipping damaged node {} in {}", entry.getHash(), pack, e);
                    }
                    return VisitResult.Continue;
                });
            }

            // Sorting oldest first means newest ends up as the complete commit with the latest
            // time. Commits with equal times keep the order in which the packs were read.
            commits.sort((a, b) -> Long.compare(a.getCommit().getTime(), b.getCommit().getTime()));
            Wiz wiz = Wiz.open(dst, options);
            // The pack is written under a dot name directly inside packs. The Wiz pack listing
            // only looks one folder deeper, so it cannot see the file until it is moved.
            File tmp = new File(dst, "packs/." + UUID.randomUUID());
            PackFileWriter writer = PackFileWriter.create(wiz.getOptions(), tmp);
            NodeCommit newest = null;
            try {
                for (NodeCommit c : commits) {
                    List<Hash> reachable = reachable(c, sound);
                    if (reachable == null) {
                        LoggerFactory.getLogger(getClass()).warn("commit {} is incomplete and left out", c.getHash());
                        continue;
                    }
                    for (Hash h : reachable) {
                        // Nodes shared by several commits are copied only once, because
                        // writer.getType finds what this pack already holds.
                        if (writer.getType(h) == null) {
                            // Raw bytes are copied unchanged, so each node keeps the same hash in
                            // the new pack.
                            writer.writeRaw(sound.get(h).readRaw(h, null));
                        }
                    }
                    newest = c;
                }
            } finally {
                // The writer is closed before the pack is deleted or moved, and also when copying
                // fails.
                writer.close();
            }
            // If no commit was complete, the pack is discarded and the repair fails.
            if (newest == null) {
                io.Files.delete(tmp);
                throw new IOException("no complete commit found in " + src);
            }
            String name = writer.getCurrentHash().toString();
            // For example, a pack hash written as "ab12…" goes to packs/ab/12…, the layout that
            // the Wiz reader scans.
            File packFile = new File(new File(dst, "packs/" + name.substring(0, 2)), name.substring(2));
            io.Files.move(tmp, packFile, io.Files.MoveOption.MoveOrDiscard);
            wiz.getOptions().getPackLogger().addPack(writer.getCurrentHash(), packFile.length());
            // The reader rescans here, so the new pack's nodes are visible before master is set.
            wiz.notifyChanges(java.util.Collections.singletonList(packFile));
            wiz.setHead("master", newest.getHash());
        } finally {
            for (PackFileReader r : readers) {
                r.close();
            }
        }
    }

    /**
     * @return the commit and every node its files need, or null if one of them is not sound
     */
    private static List<Hash> reachable(NodeCommit commit, Map<Hash, PackFileReader> sound) throws IOException {
        List<Hash> result = new ArrayList<>();
        Set<Hash> seen = new HashSet<>();
        // This is a breadth-first queue that starts at the commit. Only the commit's tree is
        // followed, not its parents, so each commit is checked for its own files alone.
        LinkedList<Hash> pending = new LinkedList<>();
        pending.add(commit.getHash());
        while (!pending.isEmpty()) {
            Hash h = pending.removeFirst();
            // Tree entries without attributes or forks arrive here as null and are skipped. seen
            // stops a node shared by several entries from being visited twice.
            if (h == null || !seen.add(h)) {
                continue;
            }
            PackFileReader reader = sound.get(h);
            if (reader == null) {
                // A single missing or damaged node makes the whole commit incomplete.
                return null;
            }
            // The result lists the commit first and then the rest in breadth-first order, for
            // example commit, tree, then the objects of the tree's entries.
            result.add(h);
            Node n = reader.readNode(h);
            if (n instanceof NodeCommit) {
                pending.add(((NodeCommit) n).getCommit().getTree());
            } else if (n instanceof NodeTree) {
                ((NodeTree) n).getTree().visit(e -> {
                    pending.add(e.getObject());
                    pending.add(e.getAttributes());
                    pending.add(e.getForks());
                    return true;
                });
            } else if (n instanceof NodeBlob) {
                pending.add(((NodeBlob) n).getRootNode());
            } else if (n instanceof NodeHashList) {
                // Hash lists fan out to their children. Any other type, such as a block, adds
                // nothing and ends that branch.
                pending.addAll(((NodeHashList) n).getChildren());
            }
        }
        return result;
    }
}
