/*
 * Builds a real repository with the git command line in a temporary folder and commits a top-level
 * file and a nested file on master. It then opens the repository through GitStorage and GitVFS and
 * checks the tree shape, the file contents and lookup of a child by its id.
 */
package de.brilaro.git;

import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.VirtualDataObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GitVFSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs git in dir with a fixed author name and email passed by -c, so commits work without any
     * user configuration. Output is merged with errors and drained before waiting, so the process
     * cannot block on a full pipe. A nonzero exit fails the test, and the failure message names
     * the arguments.
     */
    private static void git(File dir, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add("git");
        cmd.add("-c");
        cmd.add("user.name=test");
        cmd.add("-c");
        cmd.add("user.email=test@localhost");
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(String.join(" ", args), 0, p.waitFor());
    }

    /**
     * Reads a virtual file fully through its stream-read abstraction and decodes it as UTF-8.
     */
    private static String read(VirtualDataObject file) throws Exception {
        try (InputStream in = file.getAbstraction(OperationStreamRead.class).readStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void readsTheFilesOfTheMasterHead() throws Exception {
        File work = tmp.newFolder("work");
        git(work, "init", "-q", "-b", "master");
        Files.write(new File(work, "top.txt").toPath(), "top".getBytes(StandardCharsets.UTF_8));
        new File(work, "sub").mkdir();
        Files.write(new File(work, "sub/inner.txt").toPath(), "inner".getBytes(StandardCharsets.UTF_8));
        git(work, "add", ".");
        git(work, "commit", "-q", "-m", "files");

        // GitStorage gets the repository's .git directory and a separate, freshly created empty
        // folder.
        GitVFS vfs = new GitVFS(new GitStorage(new File(work, ".git"), tmp.newFolder("cache")));
        List<VirtualDataObject> root = vfs.getRoot().getChildren();
        assertEquals(2, root.size());
        // entries come in git's name order: "sub" then "top.txt"
        VirtualDataObject sub = root.get(0);
        VirtualDataObject top = root.get(1);
        assertTrue(sub.isContainer());
        assertFalse(top.isContainer());
        assertEquals("top", read(top));
        assertEquals("inner", read(sub.getChildren().get(0)));
        assertEquals("top", read(vfs.getRoot().getChild(top.getId())));
    }
}
