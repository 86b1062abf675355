/*
 * Tests pushing and pulling a branch between two local Wiz repositories through a remote pack
 * repository whose resources are files in a temporary folder. FolderAdapter lists, reads and
 * writes those files by slash-separated relative path, and the commit helper makes one-file
 * commits on master. The single test runs three rounds: a first pull into an empty repository, a
 * diverged history that the pull must merge, and a push of that merge back. Each round checks
 * heads, remote status, file contents, and that both sides end with the same number of packs.
 */
package com.brilaro.wiz.remote;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.MergeStrategy;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.exception.ResourceNotFoundException;
import com.brilaro.wiz.pack.Stage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.ExceptionalFunction;

import static com.brilaro.wiz.WizRepositoryTest.path;
import static com.brilaro.wiz.WizRepositoryTest.put;
import static com.brilaro.wiz.WizRepositoryTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DefaultRemotePackRepositoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The files of a local folder as remote resources.
     */
    static final class FolderAdapter implements PathResourceAdapter {
        /**
         * Folder that stands for the remote; every resource path is relative to it.
         */
        private final File root;

        FolderAdapter(File root) {
            this.root = root;
        }

        @Override
        public List<Resource> getResources() {
            List<Resource> l = new ArrayList<>();
            collect(root, "", l);
            return l;
        }

        /**
         * Walks the tree depth first and adds each regular file as a resource named by its path
         * from root, with '/' between folders, so root/d/p.pack becomes d/p.pack. listFiles
         * returns null on an I/O error, and such a folder is skipped.
         */
        private void collect(File dir, String prefix, List<Resource> l) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        collect(f, prefix + f.getName() + "/", l);
                    } else {
                        l.add(Resource.parse(prefix + f.getName(), f.length()));
                    }
                }
            }
        }

        @Override
        public <R> R read(String path, ExceptionalFunction<R, InputStream, IOException> function) throws IOException {
            File f = new File(root, path);
            // A missing path or a folder is reported as ResourceNotFoundException rather than as a
            // FileNotFoundException from the stream.
            if (!f.isFile()) {
                throw new ResourceNotFoundException(path);
            }
            // The stream is closed once the function returns, so the function must be done with it
            // by then and must not keep it.
            try (InputStream in = new FileInputStream(f)) {
                return function.apply(in);
            }
        }

        @Override
        public <R> R write(String path, long size, ExceptionalFunction<R, OutputStream, IOException> function) throws IOException {
            File f = new File(root, path);
            // Parent folders are made first so nested resource paths can be written; the size
            // argument is not used.
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                return function.apply(out);
            }
        }
    }

    private static Hash commit(Wiz wiz, String file, String content) throws IOException {
        // The nanoTime suffix gives each stage its own name within a run.
        Stage stage = wiz.openStage("s" + System.nanoTime());
        put(stage, path(file), content.getBytes(StandardCharsets.UTF_8));
        // Commits the stage on master, passing the file name and the current time, and returns the
        // new commit's hash.
        return wiz.commit(stage, "master", file, System.currentTimeMillis()).getHash();
    }

    @Test
    public void pushesAndPullsPacksAndHeadsThroughAFolder() throws IOException {
        Options options = Options.OptionsBuilder.createDefaultV1().create();
        RemotePackRepository remote = DefaultRemotePackRepository.createWithPathResources(new FolderAdapter(tmp.newFolder("remote")));
        Wiz a = Wiz.open(tmp.newFolder("a"), options);
        Wiz b = Wiz.open(tmp.newFolder("b"), options);

        Hash first = commit(a, "one.txt", "1");
        // First round: b has no history yet, and after the pull its head is a's commit.
        a.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
        b.pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
        assertEquals(first, b.getHead("master").getCommit());
        assertArrayEquals("1".getBytes(StandardCharsets.UTF_8), read(b, first, path("one.txt")));

        // both move on: the pull merges, the remote's side wins where both have an entry
        Hash second = commit(a, "two.txt", "2");
        a.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
        Hash third = commit(b, "three.txt", "3");
        // Before b pulls, its first remote status entry lists b's own commit as ahead and a's
        // pushed commit as behind.
        RemoteStatus status = b.getRemoteStatus(remote, false).get(0);
        assertEquals(Arrays.asList(third), status.getAhead());
        assertEquals(Arrays.asList(second), status.getBehind());
        b.pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
        Hash merged = b.getHead("master").getCommit();
        // The merge commit has two parents, the remote's commit being the second, and it keeps the
        // files of both sides.
        assertEquals(2, b.getCommit(merged).getCommit().getParents().size());
        assertEquals(second, b.getCommit(merged).getCommit().getParents().get(1));
        assertArrayEquals("2".getBytes(StandardCharsets.UTF_8), read(b, merged, path("two.txt")));
        assertArrayEquals("3".getBytes(StandardCharsets.UTF_8), read(b, merged, path("three.txt")));

        // The merge goes back to the remote: a's pull then ends with that same merge commit as
        // head and nothing ahead, and a holds as many packs as the remote lists.
        b.push("master", remote, false, MergeStrategy.AUTO_MERGE_OVERWRITE, null);
        a.pull("master", remote, MergeStrategy.AUTO_MERGE_OVERWRITE, false, null);
        assertEquals(merged, a.getHead("master").getCommit());
        assertTrue(a.getRemoteStatus(remote, false).get(0).getAhead().isEmpty());
        assertEquals(remote.getPacks().size(), a.getPackFiles().size());
    }
}
