/*
 * Exercises a Wiz repository end to end: blobs are staged under name paths, committed to the
 * master branch and read back after reopening, including history and parent links. A second test
 * expects a checksum failure after one content byte in a pack is changed. The static helpers path,
 * put and read are shared with the other repository tests.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.tree.MergeTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WizRepositoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Turns each string into a Name and wraps the array as one NamePath, so path("docs",
     * "readme.txt") is two levels deep.
     */
    public static NamePath path(String... names) {
        Name[] n = new Name[names.length];
        for (int i = 0; i < names.length; i++) {
            n[i] = Name.create(names[i]);
        }
        return NamePath.wrap(n);
    }

    public static void put(Stage stage, NamePath path, byte[] content) throws IOException {
        // The writer lambda streams the whole content and returns null as its result.
        stage.putBlob(path, out -> {
            out.write(content);
            return null;
        });
    }

    public static byte[] read(Wiz wiz, Hash commit, NamePath path) throws IOException {
        // The cast assumes the path names a blob; a path that ends at a tree node would throw
        // ClassCastException.
        MergeTree.TreeNodeBlob blob = (MergeTree.TreeNodeBlob) wiz.getTree(commit).getRoot().getFromTree(path);
        // A missing path gives null instead of throwing, which the tests use to check for absent
        // files.
        if (blob == null) {
            return null;
        }
        return new BlobReader(wiz.getOptions(), wiz.getReader()).readStream(blob.getBlob(), in -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Copies until read reports the end of the stream with -1; the 4096-byte buffer only
            // bounds each chunk.
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }).getValue();
    }

    @Test
    public void commitsBlobsAndTreesAndReadsThemBackWithHistory() throws IOException {
        // A 1024-byte maximum block size makes the 5000-byte blob below larger than one block.
        Options options = Options.OptionsBuilder.createDefaultV1().setMaxBlockSize(1024).create();
        Wiz wiz = Wiz.open(tmp.newFolder("repo"), options);
        byte[] small = "hello wiz".getBytes(StandardCharsets.UTF_8);
        byte[] large = new byte[5000];
        // A fixed seed gives the same random content on every run.
        new Random(1).nextBytes(large);

        Stage stage = wiz.openStage("s1");
        put(stage, path("docs", "readme.txt"), small);
        put(stage, path("data", "large.bin"), large);
        NodeCommit first = wiz.commit(stage, "master", "first", 1000);

        Stage stage2 = wiz.openStage("s2");
        put(stage2, path("docs", "readme.txt"), "changed".getBytes(StandardCharsets.UTF_8));
        NodeCommit second = wiz.commit(stage2, "master", "second", 2000);

        Wiz reopened = Wiz.open(wiz.getFolder(), options);
        assertEquals(second.getHash(), reopened.getHead("master").getCommit());
        assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), read(reopened, second.getHash(), path("docs", "readme.txt")));
        // The second stage only rewrote readme.txt, yet large.bin is still there, so the second
        // commit builds on the first commit's tree.
        assertArrayEquals(large, read(reopened, second.getHash(), path("data", "large.bin")));
        assertArrayEquals(small, read(reopened, first.getHash(), path("docs", "readme.txt")));
        assertNull(read(reopened, first.getHash(), path("docs", "missing.txt")));

        NodeCommit byHash = reopened.getReader().readNode(first.getHash());
        assertEquals("first", byHash.getCommit().getMessage());
        List<NodeCommit> history = reopened.getHistory(second.getHash());
        // History runs back from the given commit, newest first.
        assertEquals(Arrays.asList(second.getHash(), first.getHash()), Arrays.asList(history.get(0).getHash(), history.get(1).getHash()));
        assertEquals(Arrays.asList(first.getHash()), history.get(0).getCommit().getParents());
    }

    @Test(expected = ChecksumMismatchException.class)
    public void readingAnEmbeddedBlobWhoseBytesChangedFails() throws IOException {
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        Wiz wiz = Wiz.open(tmp.newFolder("repo"), options);
        Stage stage = wiz.openStage("s");
        put(stage, path("a.txt"), "embedded content".getBytes(StandardCharsets.UTF_8));
        Hash head = wiz.commit(stage, "master", "m", 1).getHash();

        // the content of a small blob is stored behind the hashed part of its node
        File pack = io.Files.listRecursive(new File(wiz.getFolder(), "packs")).stream().filter(File::isFile).findFirst().get();
        byte[] bytes = Files.readAllBytes(pack.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps every byte to one char, so the string index found is also the byte index
        // in the pack.
        bytes[text.indexOf("embedded content")] ^= 1;
        Files.write(pack.toPath(), bytes);

        // Reading through a newly opened repository must detect the changed byte and throw.
        read(Wiz.open(wiz.getFolder(), options), head, path("a.txt"));
    }
}
