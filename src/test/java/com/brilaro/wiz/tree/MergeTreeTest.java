/*
 * Tests that merging one tree into another takes the other tree's changes and keeps the rest, and
 * checks what the diff of the two reports. Small helpers build blobs with distinct hashes, eager
 * directories and name paths. The test merges first and then checks both the flattened result and
 * the diff.
 */
package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MergeTreeTest {
    /**
     * A 32-byte hash whose first byte is b, so different b values give different hashes.
     */
    private static Hash hash(int b) {
        byte[] h = new byte[32];
        h[0] = (byte) b;
        return new Hash(h);
    }

    private static MergeTree.TreeNodeBlob blob(String name, int b) {
        return MergeTree.TreeNodeBlob.createBlob(Name.create(name), hash(b), null, null);
    }

    private static MergeTree.TreeNodeDir dir(String name, MergeTree.TreeNode... children) {
        List<MergeTree.TreeNode> l = new ArrayList<>();
        for (MergeTree.TreeNode c : children) {
            l.add(c);
        }
        return new MergeTree.TreeNodeDirEager(Name.create(name), l);
    }

    private static NamePath path(String... names) {
        NamePath p = NamePath.getRoot();
        for (String n : names) {
            p = p.getChild(Name.create(n));
        }
        return p;
    }

    @Test
    public void mergeTakesChangesOfTheOtherTreeAndKeepsTheRest() throws IOException {
        MergeTree mine = MergeTree.createEmpty();
        mine.getRoot().putEntry(blob("a", 1));
        mine.getRoot().putEntry(dir("d", blob("x", 2), blob("y", 3)));

        MergeTree other = MergeTree.createEmpty();
        other.getRoot().putEntry(blob("b", 4));
        MergeTree.TreeNode otherX = blob("x", 5);
        other.getRoot().putEntry(dir("d", otherX, blob("y", 3)));
        // A blob entry flagged as deleted; once merged in, it marks a as deleted in mine rather
        // than dropping it from the tree.
        MergeTree.TreeNode deletedA = blob("a", 1);
        deletedA.setDeleted(true);
        other.getRoot().putEntry(deletedA);

        // After this, mine should hold the deleted a, the new b, d/x with the other tree's hash 5,
        // and the unchanged d/y.
        mine.getRoot().mergeTree(other.getRoot());

        // Flattening keys each node by its full path, and deleted nodes are still present.
        Map<NamePath, MergeTree.TreeNode> flat = mine.getRoot().flatten(NamePath.getRoot());
        assertTrue(flat.get(path("a")).isDeleted());
        assertEquals(hash(4), ((MergeTree.TreeNodeBlob) flat.get(path("b"))).getBlob());
        assertEquals(hash(5), ((MergeTree.TreeNodeBlob) flat.get(path("d", "x"))).getBlob());
        assertEquals(hash(3), ((MergeTree.TreeNodeBlob) flat.get(path("d", "y"))).getBlob());

        // The diff of mine against the other tree, each entry with its path and status; the test
        // expects a before d.
        List<MergeTree.FlatEntry> delta = mine.getRoot().diff(NamePath.getRoot(), other.getRoot());
        // blobs compare by content, so only the deletion and the (not identical) directory show
        assertEquals(2, delta.size());
        assertEquals(path("a"), delta.get(0).getPath());
        assertEquals(TreeEntryStatus.Removed, delta.get(0).getStatus());
        assertEquals(path("d"), delta.get(1).getPath());
        assertEquals(TreeEntryStatus.Modified, delta.get(1).getStatus());
    }
}
