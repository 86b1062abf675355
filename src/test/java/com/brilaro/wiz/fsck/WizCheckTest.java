/*
 * Builds a repository with two commits, checks it with WizCheck and counts the nodes NodeWalker
 * reaches from the roots. It then flips one byte inside a commit node in a pack and expects the
 * check to report errors.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.VisitResult;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.Stage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import std.RefLong;

import static com.brilaro.wiz.WizRepositoryTest.path;
import static com.brilaro.wiz.WizRepositoryTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WizCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void soundRepositoryPassesAndAFlippedByteInAPackIsReported() throws IOException {
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        Wiz wiz = Wiz.open(tmp.newFolder("repo"), options);
        for (int i = 0; i < 2; i++) {
            Stage stage = wiz.openStage("s" + i);
            put(stage, path("f" + i + ".txt"), ("content " + i).getBytes(StandardCharsets.UTF_8));
            wiz.commit(stage, "master", "commit " + i, i);
        }

        WizCheck check = new WizCheck(options, wiz.getFolder());
        assertEquals(WizCheck.VerifierResult.OK, check.check());
        assertEquals(0, check.getWarnings());

        // from the head: its commit, its tree and the two blobs (parents are not followed)
        NodeWalker walker = new NodeWalker(options, wiz.getFolder());
        RefLong reached = new RefLong();
        // The visitor counts each node it is given and returns true every time.
        walker.trace(walker.getRoots(), n -> {
            reached.set(reached.get() + 1);
            return true;
        }, null);
        assertEquals(4, reached.get());

        // flip a byte inside the payload of the commit node of one pack
        File pack = walker.getPackFiles().get(0);
        RefLong commitOffset = new RefLong(-1);
        PackFileReader reader = PackFileReader.open(options, pack);
        // Stops at the first commit node of the pack and keeps its offset; the value stays -1 if
        // none is found.
        reader.forEach(e -> {
            if (e.getType() == NodeType.Commit) {
                commitOffset.set(e.getOffset());
                return VisitResult.Terminate;
            }
            return VisitResult.Continue;
        });
        reader.close();
        // A positive offset shows that a commit was found and that it does not start the file.
        assertTrue(commitOffset.get() > 0);
        try (RandomAccessFile raf = new RandomAccessFile(pack, "rw")) {
            // The changed byte lies 1 + 32 + 4 + 1 + 4 = 42 bytes after the start of the node, and
            // b ^ 0x01 flips only its lowest bit.
            long pos = commitOffset.get() + 1 + 32 + 4 + 1 + 4;
            raf.seek(pos);
            int b = raf.read();
            raf.seek(pos);
            raf.write(b ^ 0x01);
        }

        // The same WizCheck instance is reused, and this second check must see the changed file.
        assertEquals(WizCheck.VerifierResult.ERRORS, check.check());
        assertTrue(check.getErrors() >= 2); // integrity and cryptography both see it
    }
}
