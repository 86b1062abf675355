/*
 * Commits twice to a repository and damages a byte in the pack written by the second commit. It
 * then checks that a full-history repair into a fresh folder keeps the first commit as master's
 * head, with its file intact. path, put and read are the helpers of WizRepositoryTest.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.pack.Stage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.brilaro.wiz.WizRepositoryTest.path;
import static com.brilaro.wiz.WizRepositoryTest.put;
import static com.brilaro.wiz.WizRepositoryTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RepairTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rebuildsTheCompleteCommitsWhenAPackIsDamaged() throws IOException {
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        Wiz wiz = Wiz.open(tmp.newFolder("damaged"), options);
        Stage s1 = wiz.openStage("s1");
        put(s1, path("a.txt"), "A".getBytes(StandardCharsets.UTF_8));
        Hash first = wiz.commit(s1, "master", "first", 1).getHash();
        // Listed after the first commit, so any pack file missing from this list belongs to the
        // second commit.
        List<File> before = io.Files.listRecursive(new File(wiz.getFolder(), "packs"));
        Stage s2 = wiz.openStage("s2");
        put(s2, path("b.txt"), "B".getBytes(StandardCharsets.UTF_8));
        wiz.commit(s2, "master", "second", 2);

        // damage the hashed part of the first node (the new blob) of the second pack
        for (File f : io.Files.listRecursive(new File(wiz.getFolder(), "packs"))) {
            if (f.isFile() && !before.contains(f)) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                    // The offset is 8 + 1 + 32 + 4 + 1 + 4 + 2 = 52. The byte is read and written
                    // back at the same position with bit 0x20 flipped, so only one bit changes.
                    raf.seek(8 + 1 + 32 + 4 + 1 + 4 + 2);
                    int b = raf.read();
                    raf.seek(8 + 1 + 32 + 4 + 1 + 4 + 2);
                    raf.write(b ^ 0x20);
                }
            }
        }

        File repaired = tmp.newFolder("repaired");
        new Repair(wiz.getFolder(), repaired).repair(options, Repair.RepairMode.FULL_HISTORY_REBUILD);
        Wiz result = Wiz.open(repaired, options);
        // The second commit, whose pack is damaged, is dropped, so master ends at the first commit
        // again.
        assertEquals(first, result.getHead("master").getCommit());
        assertArrayEquals("A".getBytes(StandardCharsets.UTF_8), read(result, first, path("a.txt")));
    }
}
