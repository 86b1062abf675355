/*
 * Compares the files of a folder with the tree committed at a named head and reports each path as
 * added, removed or modified. The repository lives in the top-level ".wiz" subfolder, which the
 * comparison skips. getDelta flattens the head's tree into a map of live blobs and walks the
 * folder into a second map keyed the same way. It then matches the two maps. File content is
 * compared by recomputing the stream hash a stored blob would record, using the repository's hash
 * algorithm.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.TreeEntryStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import std.HashCalculator;
import std.Lang;

/**
 * A folder of files checked against the tree of a head of the repository in its subfolder
 * ".wiz".
 */
public final class WorkingDirectory {
    /**
     * Skipped by collect only directly under the root folder; a ".wiz" folder deeper down is
     * treated as ordinary content.
     */
    public static final String REPOSITORY_FOLDER = ".wiz";
    private final File folder;
    private final Wiz wiz;
    /**
     * Only a name; it is looked up on each getDelta call and may not exist yet.
     */
    private final String head;

    private WorkingDirectory(File folder, Wiz wiz, String head) {
        this.folder = folder;
        this.wiz = wiz;
        this.head = head;
    }

    /**
     * Opens the working directory and its repository, creating the repository if needed.
     */
    public static WorkingDirectory open(File folder, Options options, String head) throws IOException {
        return new WorkingDirectory(folder, Wiz.open(new File(folder, REPOSITORY_FOLDER), options), head);
    }

    public Wiz getWiz() {
        return wiz;
    }

    public File getFolder() {
        return folder;
    }

    public String getHead() {
        return head;
    }

    /**
     * @return the files added, removed or modified against the head, ordered by path
     */
    public List<FlatWorkingDirectoryEntry> getDelta() throws IOException {
        // TreeMap keyed by NamePath, the same key type the file map uses, so lookups by path match
        // between the two maps.
        Map<NamePath, MergeTree.TreeNodeBlob> committed = new TreeMap<>();
        Head h = wiz.getHead(head);
        // Without a head, committed stays empty and every file on disk comes out as Added.
        if (h != null) {
            for (Map.Entry<NamePath, MergeTree.TreeNode> e : wiz.getTree(h.getCommit()).getRoot().flatten(NamePath.getRoot()).entrySet()) {
                // Only live blobs count; directories and entries marked deleted are dropped, so
                // empty directories never show in the delta.
                if (e.getValue() instanceof MergeTree.TreeNodeBlob && !e.getValue().isDeleted()) {
                    committed.put(e.getKey(), (MergeTree.TreeNodeBlob) e.getValue());
                }
            }
        }
        Map<NamePath, File> files = new TreeMap<>();
        collect(folder, NamePath.getRoot(), files);

        List<FlatWorkingDirectoryEntry> delta = new ArrayList<>();
        for (Map.Entry<NamePath, File> e : files.entrySet()) {
            MergeTree.TreeNodeBlob blob = committed.get(e.getKey());
            if (blob == null) {
                delta.add(new FlatWorkingDirectoryEntry(e.getKey(), TreeEntryStatus.Added, e.getValue()));
                continue;
            }
            NodeBlob node = wiz.getReader().readNode(blob.getBlob());
            // A blob node that cannot be read counts as Modified. Otherwise the file is read in
            // full and its hash is compared, so an unchanged file costs a complete read.
            if (node == null || !node.getStreamHash().equals(streamHash(e.getValue()))) {
                delta.add(new FlatWorkingDirectoryEntry(e.getKey(), TreeEntryStatus.Modified, e.getValue()));
            }
        }
        // Committed paths with no file on disk become Removed entries with a null file.
        for (NamePath p : committed.keySet()) {
            if (!files.containsKey(p)) {
                delta.add(new FlatWorkingDirectoryEntry(p, TreeEntryStatus.Removed, null));
            }
        }
        // The two passes append out of order, for example Added "b" before Removed "a"; this sort
        // puts "a" first again.
        delta.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return delta;
    }

    private static void collect(File dir, NamePath path, Map<NamePath, File> files) {
        File[] list = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read; that subtree is then
        // skipped without error.
        if (list == null) {
            return;
        }
        // Sorting fixes the recursion order; the TreeMap orders the result on its own anyway.
        Arrays.sort(list);
        for (File f : list) {
            if (path.size() == 0 && f.getName().equals(REPOSITORY_FOLDER)) {
                continue;
            }
            NamePath p = path.getChild(Name.create(f.getName()));
            if (f.isDirectory()) {
                collect(f, p, files);
            } else if (f.isFile()) {
                files.put(p, f);
            }
        }
    }

    /**
     * The stream hash a blob of the file's content has, see NodeBlob.getStreamHash.
     */
    private Hash streamHash(File f) throws IOException {
        // The order is prefix, then content, then total length. It must match
        // NodeBlob.getStreamHash exactly, or every file would show as Modified. For a 3-byte file
        // this is prefix, the 3 bytes, then 3.
        HashCalculator hc = Lang.getHashCalculator(wiz.getOptions().getHashAlgorithm());
        hc.update(BlobReader.BLOB_PREFIX);
        long total = 0;
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            // read returns -1 at the end of the stream; it cannot return 0 here because the buffer
            // is never empty.
            while ((n = in.read(buf)) > 0) {
                hc.update(buf, 0, n);
                total += n;
            }
        }
        hc.update(total);
        return new Hash(hc.getHashBytes());
    }

    /**
     * A changed path with its status; the file is null for removed paths.
     */
    public static final class FlatWorkingDirectoryEntry {
        private final NamePath path;
        private final TreeEntryStatus status;
        private final File file;

        FlatWorkingDirectoryEntry(NamePath path, TreeEntryStatus status, File file) {
            this.path = path;
            this.status = status;
            this.file = file;
        }

        public NamePath getPath() {
            return path;
        }

        public TreeEntryStatus getStatus() {
            return status;
        }

        public File getFile() {
            return file;
        }
    }
}
