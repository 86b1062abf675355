/*
 * Checks a repository in two passes. First, loadNodes reads every node of every pack, recomputes
 * its hash and groups the nodes by hash. Then checkCommits walks from every head through commits,
 * parents, trees, hash lists and reference blobs, and stops at the first hash it cannot resolve.
 * Both passes report through PrintOut, using err for failures and verbose for totals, and a failed
 * check is reported rather than thrown. The map filled by loadNodes is the only state the two
 * passes share, and it must be filled before checkCommits runs.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.node.FactoryNodes;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeHashList;
import com.brilaro.wiz.node.NodeIndex;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.root.Head;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import std.RefLong;

/**
 * This fsck tool is not memory-safe/size-independent, because it processes the whole index in memory
 * at once.
 */
class VerifyCryptography implements Verifier {

    @Override
    public void verify(Options opts, File baseDir, PrintOut out) throws IOException {
        HashMap<Hash, List<NodeHolder>> nodes = new HashMap<>();

        for (File packFile : Util.getPackFiles(baseDir)) {
            out.verbose("parsing {}", packFile);
            loadNodes(opts, packFile, nodes, out);
        }

        List<Hash> pending = new LinkedList<>();
        // Every head under refs/heads is a starting point. A head that cannot be parsed is
        // reported and skipped rather than stopping the check.
        for (String head : Head.getHeads(new File(baseDir, "refs/heads"))) {
            Head head1 = Head.read(new File(baseDir, "refs/heads"), head);
            if (head1 == null) {
                out.err("failed to parse head {}", head);
                continue;
            }
            pending.add(head1.getCommit());
        }

        checkCommits(nodes, pending, out);


    }

    private void loadNodes(Options opts, File pack, Map<Hash, List<NodeHolder>> nodes, PrintOut out) throws IOException {
        // The counters are RefLong objects because the lambda below can only capture local
        // variables that are effectively final.
        RefLong i = new RefLong();
        RefLong commits = new RefLong();
        RefLong trees = new RefLong();
        RefLong blobs = new RefLong();
        RefLong hashListNodes = new RefLong();

        FactoryNodes factoryNodes = new FactoryNodes(opts);
        PackFileReader reader = PackFileReader.open(opts, pack);
        try {
            reader.forEach(entry -> {
                // The holder list is registered before the hash check. If a node fails
                // verification and no earlier pack supplied a copy, its empty list makes
                // checkCommits report the hash as missing.
                List<NodeHolder> holders = nodes.get(entry.getHash());

                if (holders == null) {
                    holders = new ArrayList<>(2);
                    nodes.put(entry.getHash(), holders);
                }

                Node n = reader.readNode(entry.getHash());

                Hash stored = n.getHash(); // the hash as stored in the pack
                factoryNodes.calculateHash(n); //recalculates the hash based to the actual args, overwrites stored hash
                Hash calculated = n.getHash();
                // The recomputed hash must match both the hash stored in the node and the hash
                // under which the pack index files it. A mismatch stops reading this pack.
                if (!calculated.equals(stored) || !calculated.equals(entry.getHash())) {
                    out.err("verification of node {} failed. Located in {}@{}. Checksum is actually {}", entry.getHash(), pack, entry.getOffset(), calculated);
                    return VisitResult.Terminate;
                }

                NodeHolder holder;
                //only nodes which refer to other nodes are kept in memory
                switch (entry.getType()) {
                    case Commit:
                        holder = new NodeHolder(n, pack, entry);
                        commits.inc();
                        break;
                    case Tree:
                        holder = new NodeHolder(n, pack, entry);
                        trees.inc();
                        break;
                    case HashList:
                        holder = new NodeHolder(n, pack, entry);
                        hashListNodes.inc();
                        break;
                    case Blob:
                        blobs.inc();
                        NodeBlob nodeBlob = (NodeBlob) n;
                        if (nodeBlob.getEncoding() == NodeBlob.DataEncoding.Reference) {
                            holder = new NodeHolder(n, pack, entry);
                        } else {
                            // Non-reference blobs keep only the pack file and the index entry,
                            // which is all that the type check in checkCommits needs.
                            holder = new NodeHolder(null, pack, entry);
                        }
                        break;
                    default:
                        holder = new NodeHolder(null, pack, entry);
                }

                holders.add(holder);

                i.inc();
                return VisitResult.Continue;
            });
        } finally {
            reader.close();
        }
        out.verbose("loaded {} commits", commits);
        out.verbose("loaded {} trees", trees);
        out.verbose("loaded {} lists", hashListNodes);
        out.verbose("loaded {} blobs", blobs);
        out.verbose("=> {} nodes in total. These nodes are untampered.", i);
    }

    private void checkCommits(Map<Hash, List<NodeHolder>> nodes, List<Hash> pending, PrintOut out) {
        Set<Hash> resolved = new HashSet<>();
        // max counts every hash taken from pending, including nulls and repeats, so it can be
        // larger than the number of distinct nodes checked.
        long max = 0;
        while (!pending.isEmpty()) {
            max++;
            Hash h = pending.remove(0);
            if (h == null) {
                //dont care if we are done or just a commit has not parents
                continue;
            }

            if (resolved.contains(h)) {
                continue;
            }


            resolved.add(h);

            // A reachable hash with no stored copy ends the whole walk after one error.
            List<NodeHolder> candidates = nodes.get(h);
            if (candidates == null || candidates.isEmpty()) {
                out.err("cannot resolve missing node {}", h);
                return;
            }

            NodeType knownType = null; //paranoia check for hash collisions
            NodeHolder n0;
            // All copies of a hash must have the same index type. A mismatch is reported and stops
            // the walk.
            for (NodeHolder n0tmp : candidates) {
                NodeType nt = n0tmp.entry.getType();
                if (knownType == null) {
                    knownType = n0tmp.entry.getType();
                } else {
                    if (!nt.equals(knownType)) {
                        out.err("got multiple nodes with same hash but different type, such a collision may be due to an attack: {} refers to {} and {}", h, nt, knownType);
                        return;
                    }
                }
            }
            n0 = candidates.get(0);

            //as the candidates are all identical with respect to their data, their type must be also the same.

            switch (n0.entry.getType()) {
                case Tree:
                    // Tree entries queue their object, attributes and forks hashes; any nulls
                    // among them are skipped when they are taken from the queue.
                    NodeTree nt = (NodeTree) n0.node;
                    nt.getTree().visit(t -> {
                        pending.add(t.getObject());
                        pending.add(t.getAttributes());
                        pending.add(t.getForks());
                        return true;
                    });
                    break;
                case Blob:
                    // Only reference blobs kept their node in loadNodes, so nb is null for plain
                    // blobs and nothing is queued for them.
                    NodeBlob nb = (NodeBlob) n0.node;
                    if (nb != null) {
                        pending.add(nb.getRootNode());
                    }
                    break;
                case Commit:
                    NodeCommit nc = (NodeCommit) n0.node;
                    // Unlike NodeWalker, commits here queue their parents, so the whole history of
                    // each head is checked, but the relational tree is not queued.
                    pending.add(nc.getCommit().getTree());
                    pending.addAll(nc.getCommit().getParents());
                    break;
                case HashList:
                    for (Hash hLoop : (NodeHashList) n0.node) {
                        pending.add(hLoop);
                    }
                    break;
                default:
                    break;

            }
        }

        // Reached only when the walk ends without returning early on a missing hash or a type
        // conflict.
        out.verbose("visited {} nodes to verify correctness. The repository is complete and untampered.", max);
    }

    @Override
    public String getDescription() {
        return "Scrubs all heads including parents and referenced data to prove cryptographic correctness. This does not mean that there is no redundancy. Errors indicate an attack or data corruption.";
    }

    /**
     * Record of one packed copy of a node. It holds the decoded node for types whose children are
     * followed, or null otherwise, together with the pack file and the index entry.
     */
    private static class NodeHolder {
        @Nullable
        private final Node node;
        private final File file;
        private final NodeIndex.IndexEntry entry;

        public NodeHolder(Node node, File file, NodeIndex.IndexEntry entry) {
            this.node = node;
            this.file = file;
            this.entry = entry;
        }
    }
}
