/*
 * Covers the life of a Stage in a Wiz repository. Staged blobs saved under a stage name come back
 * when the stage is reopened, and removals and moves are applied at commit. A NullPackFileWriter
 * hashes a tree without storing it, and repack merges all pack files into one. A second test shows
 * that content already in the repository is not written again by a later commit.
 */
package com.brilaro.wiz.pack;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Repack;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.brilaro.wiz.WizRepositoryTest.path;
import static com.brilaro.wiz.WizRepositoryTest.put;
import static com.brilaro.wiz.WizRepositoryTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void stagedChangesSurviveReopenAndArePackedByCommitAndRepack() throws IOException {
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        Wiz wiz = Wiz.open(tmp.newFolder("repo"), options);

        Stage stage = wiz.openStage("work");
        put(stage, path("a.txt"), bytes("A"));
        put(stage, path("dir", "b.txt"), bytes("B"));
        // save persists the stage, so after destroy the same name can reopen it with its content.
        stage.save();
        stage.destroy();

        Stage reopened = wiz.openStage("work");
        assertEquals("B", reopened.getBlob(path("dir", "b.txt"), in -> new String(in.readAllBytes(), StandardCharsets.UTF_8)).getValue());
        // The removal happens after the reopen, so it acts on data restored from the saved stage.
        reopened.remove(path("dir", "b.txt"));
        NodeCommit first = wiz.commit(reopened, "master", "first", 1);
        assertArrayEquals(bytes("A"), read(wiz, first.getHash(), path("a.txt")));
        assertNull(read(wiz, first.getHash(), path("dir", "b.txt")));

        // a dry run computes the hash of the stored tree without storing anything
        NodeTree stored = wiz.getReader().readNode(first.getCommit().getTree());
        NullPackFileWriter dryRun = NullPackFileWriter.create(options);
        // The dry-run hash equals the stored tree's hash, so both writers hash a tree the same
        // way.
        assertEquals(first.getCommit().getTree(), dryRun.writeTree(stored.getTree()).getHash());
        // null here shows that the dry run kept nothing it could read back.
        assertNull(dryRun.readNode(first.getCommit().getTree()));

        Stage second = wiz.openStage("second");
        put(second, path("c.txt"), bytes("C"));
        // a file moved within the stage keeps its staged data
        put(second, path("d.txt"), bytes("D"));
        // After the move, e.txt carries the bytes staged for d.txt, as the reads after the repack
        // confirm.
        second.move(second.getTree(), path("d.txt"), path("e.txt"), false);
        Hash head = wiz.commit(second, "master", "second", 2).getHash();
        assertEquals(3, wiz.getPackFiles().size()); // saved stage, its commit, second commit

        wiz.repack(Repack.toSingleFile());
        // Repacking into a single file leaves exactly one pack, and a reopened repository still
        // reads every file and both commits of history.
        assertEquals(1, wiz.getPackFiles().size());
        Wiz again = Wiz.open(wiz.getFolder(), options);
        assertArrayEquals(bytes("A"), read(again, head, path("a.txt")));
        assertArrayEquals(bytes("C"), read(again, head, path("c.txt")));
        assertArrayEquals(bytes("D"), read(again, head, path("e.txt")));
        assertEquals(2, again.getHistory(head).size());
    }

    @Test
    public void contentKnownToTheRepositoryIsNotPackedAgain() throws IOException {
        // With 1024-byte blocks, the 3000-byte content spans more than one block, so reuse covers
        // the hash list and the blocks as well as the blob.
        Options options = Options.OptionsBuilder.createDefaultV1().setMaxBlockSize(1024).create();
        Wiz wiz = Wiz.open(tmp.newFolder("repo"), options);
        byte[] large = new byte[3000];
        new Random(7).nextBytes(large);
        Stage first = wiz.openStage("first");
        put(first, path("a.bin"), large);
        wiz.commit(first, "master", "first", 1);
        // Listed after the first commit, so only pack files added by the second commit are
        // inspected below.
        List<File> before = io.Files.listRecursive(new File(wiz.getFolder(), "packs"));

        Stage second = wiz.openStage("second");
        put(second, path("copy.bin"), large);
        Hash head = wiz.commit(second, "master", "second", 2).getHash();

        // the new pack holds only the new tree and the commit: blob, hash list and blocks are reused
        for (File f : io.Files.listRecursive(new File(wiz.getFolder(), "packs"))) {
            if (f.isFile() && !before.contains(f)) {
                PackFileReader reader = PackFileReader.open(options, f);
                List<NodeType> types = new ArrayList<>();
                reader.forEach(e -> {
                    types.add(e.getType());
                    return VisitResult.Continue;
                });
                reader.close();
                // The same bytes under a new name need only a new tree and a commit, written in
                // this order.
                assertEquals(Arrays.asList(NodeType.Tree, NodeType.Commit), types);
            }
        }
        assertArrayEquals(large, read(wiz, head, path("copy.bin")));
    }
}
