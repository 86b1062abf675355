/*
 * Manages a repository folder and links its pack files, heads, stages and remote transfers. One
 * PackReader keeps a PackFileReader open for each pack file and answers every node lookup, caching
 * trees and commits in the options' ARC. open, notifyChanges, repack, and the download step of
 * pull and push all call refresh, so reads see the current set of packs. Commits go through a
 * Stage before the head file is moved, and history and ancestry come from walking parent hashes.
 * pull and push hold the remote lock for their whole run and release it in finally.
 */
package com.brilaro.wiz;

import com.brilaro.wiz.exception.LockException;
import com.brilaro.wiz.exception.PullException;
import com.brilaro.wiz.exception.PushException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeWizMeta;
import com.brilaro.wiz.node.RawNode;
import com.brilaro.wiz.node.StatNode;
import com.brilaro.wiz.pack.PackFileReader;
import com.brilaro.wiz.pack.Stage;
import com.brilaro.wiz.pack.VolumeLocal;
import com.brilaro.wiz.remote.RemotePackRepository;
import com.brilaro.wiz.remote.RemoteStatus;
import com.brilaro.wiz.remote.WizPackContext;
import com.brilaro.wiz.remote.WizPackFile;
import com.brilaro.wiz.root.Head;
import com.brilaro.wiz.tree.MergeTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import std.ExceptionalFunction;
import std.concurrent.Progress;

/**
 * A repository in a folder: pack files under packs/&lt;2 hex digits&gt;/&lt;rest of the pack
 * hash&gt;, heads under refs/heads, the pack log in pack.log and open stages under stages/.
 */
public final class Wiz {
    private final File folder;
    private final Options options;
    private final PackReader reader = new PackReader();

    private Wiz(File folder, Options options) {
        this.folder = folder;
        this.options = options;
    }

    /**
     * Opens the repository in folder, creating it if it does not exist.
     */
    public static Wiz open(File folder, Options options) throws IOException {
        // Any missing folder is created, so open also sets up an empty repository. It is an error
        // if mkdirs fails and the folder still does not exist.
        for (String dir : new String[]{"packs", "refs/heads", "stages"}) {
            File f = new File(folder, dir);
            if (!f.isDirectory() && !f.mkdirs()) {
                throw new IOException("cannot create " + f);
            }
        }
        // forRepository gives this repository its own pack logger on pack.log and a fresh node
        // cache.
        Wiz wiz = new Wiz(folder, options.forRepository(folder));
        // A reader is opened for every pack already present, so reads work right after open.
        wiz.reader.refresh();
        return wiz;
    }

    public File getFolder() {
        return folder;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Reads the nodes of all packs of this repository.
     */
    public NodeReader getReader() {
        return reader;
    }

    /**
     * Makes packs that were added to or removed from the packs folder visible to the reader.
     */
    public void notifyChanges(List<File> packs) throws IOException {
        // The list is not used. The whole packs folder is rescanned and compared with the open
        // readers.
        reader.refresh();
    }

    private File getPacksFolder() {
        return new File(folder, "packs");
    }

    private File getHeadsFolder() {
        return new File(folder, "refs/heads");
    }

    /**
     * Opens the stage of the given name, with the changes it kept when it was saved last.
     */
    public Stage openStage(String name) {
        File stageFolder = new File(folder, "stages/" + name);
        // The volume is opened only when allocate is called. isEmpty reports a stage that was
        // never saved, whose folder does not exist yet.
        return Stage.open(this, new Stage.VolumeAllocator() {
            @Override
            public VolumeLocal allocate() {
                return VolumeLocal.open(options, stageFolder);
            }

            @Override
            public File getFolder() {
                return stageFolder;
            }

            @Override
            public boolean isEmpty() {
                return !stageFolder.isDirectory();
            }
        });
    }

    @Nullable
    public Head getHead(String name) {
        return Head.read(getHeadsFolder(), name);
    }

    public List<Head> getHeads() {
        List<Head> heads = new ArrayList<>();
        // Names whose head cannot be read are left out.
        for (String name : Head.getHeads(getHeadsFolder())) {
            Head h = getHead(name);
            if (h != null) {
                heads.add(h);
            }
        }
        return heads;
    }

    /**
     * Points the head at the commit and records it in the pack log.
     */
    public void setHead(String name, Hash commit) throws IOException {
        // The head file is written before the log entry, so if writing the head throws, nothing is
        // logged.
        new Head(name, commit).write(getHeadsFolder());
        options.getPackLogger().setHead(name, commit);
    }

    /**
     * Commits the changes of the stage on top of the head and moves the head to the new commit.
     * The stage is discarded afterwards.
     */
    public NodeCommit commit(Stage stage, String head, String message, long time) throws IOException {
        Head current = getHead(head);
        MergeTree tree;
        List<Hash> parents = new ArrayList<>();
        // The first commit on a head starts from an empty tree and has no parent.
        if (current == null) {
            tree = MergeTree.createEmpty();
        } else {
            tree = getTree(current.getCommit());
            parents.add(current.getCommit());
        }
        // The stage's entries are merged into the head's tree, so files the stage did not touch
        // stay as they are in the parent commit.
        tree.getRoot().mergeTree(stage.getTree().getRoot());
        NodeCommit commit = stage.commit(time, parents, message, tree, Stage.OnCommitOption.DiscardOnSuccess);
        // The head moves only after stage.commit has returned the new commit node.
        setHead(head, commit.getHash());
        return commit;
    }

    @Nullable
    public NodeCommit getCommit(Hash commit) throws IOException {
        // Returns null when no pack holds the hash. Because readNode casts without a check, a hash
        // that names another node type fails with ClassCastException once the result is used as a
        // commit.
        return reader.readNode(commit);
    }

    /**
     * @return the file tree of the commit
     */
    public MergeTree getTree(Hash commit) throws IOException {
        NodeCommit c = reader.readNode(commit);
        if (c == null) {
            throw new com.brilaro.wiz.exception.NodeNotFoundException(commit);
        }
        return MergeTree.load(reader, c.getCommit(), NodeCommit.TreeKind.HIERARCHICAL);
    }

    /**
     * @return the commit and all its ancestors, newest first
     */
    public List<NodeCommit> getHistory(Hash commit) throws IOException {
        List<NodeCommit> result = new ArrayList<>();
        Set<Hash> seen = new HashSet<>();
        LinkedList<Hash> pending = new LinkedList<>();
        // The walk is breadth-first over parent hashes. seen stops a commit that is reached
        // through two merge parents from being read twice.
        pending.add(commit);
        while (!pending.isEmpty()) {
            Hash h = pending.removeFirst();
            if (!seen.add(h)) {
                continue;
            }
            NodeCommit c = reader.readNode(h);
            if (c == null) {
                // A missing ancestor aborts the walk instead of returning a partial history.
                throw new com.brilaro.wiz.exception.NodeNotFoundException(h);
            }
            result.add(c);
            pending.addAll(c.getCommit().getParents());
        }
        // The result is sorted newest first by commit time, because the walk order itself does not
        // follow time.
        result.sort((a, b) -> Long.compare(b.getCommit().getTime(), a.getCommit().getTime()));
        return result;
    }

    private static Set<Hash> hashes(List<NodeCommit> commits) {
        // The set keeps insertion order, so the newest-first order from getHistory carries over
        // into the ahead and behind lists.
        Set<Hash> set = new LinkedHashSet<>();
        for (NodeCommit c : commits) {
            set.add(c.getHash());
        }
        return set;
    }

    private boolean isAncestor(Hash ancestor, Hash commit) throws IOException {
        // A commit counts as its own ancestor, since getHistory includes it. Each call walks the
        // full history of commit.
        for (NodeCommit c : getHistory(commit)) {
            if (c.getHash().equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    public List<WizPackFile> getPackFiles() {
        List<WizPackFile> packs = new ArrayList<>();
        for (File f : reader.listPackFiles()) {
            // The id is the fan-out folder name followed by the file name, so packs/ab/cd… gives
            // "abcd…", the whole pack hash that PackContext.file splits apart again.
            packs.add(new WizPackFile(f.getParentFile().getName() + f.getName(), f.length()));
        }
        return packs;
    }

    /**
     * @return the bytes of all pack files of the repository
     */
    public long getSize() {
        long size = 0;
        for (File f : reader.listPackFiles()) {
            size += f.length();
        }
        return size;
    }

    /**
     * Applies the repack to the packs folder.
     *
     * @return the written and the deleted pack files
     */
    public List<File> repack(Repack repack) throws IOException {
        return repack(repack, null);
    }

    /**
     * The method is synchronized, so two repacks on the same Wiz never run at once.
     */
    private synchronized List<File> repack(Repack repack, @Nullable Progress<Float> progress) throws IOException {
        // All readers are closed first, so repack can rewrite and delete pack files that nothing
        // holds open. refresh in finally reopens whatever packs exist afterwards, even if repack
        // fails.
        reader.close();
        try {
            return repack.apply(options, getPacksFolder(), progress);
        } finally {
            reader.refresh();
        }
    }

    /**
     * Drops every node that no head, tag or tag list reaches.
     */
    public List<File> truncpack(@Nullable Progress<Float> progress) throws IOException {
        return repack(Repack.gcPackReachable(), progress);
    }

    /**
     * Downloads the packs of the remote and moves the head to the remote's head. Where both have
     * moved apart, the strategy decides.
     */
    public void pull(String head, RemotePackRepository remote, MergeStrategy strategy, boolean forceLock, @Nullable Progress<Float> progress) throws PullException, LockException {
        // lock is called before try, so if locking throws, the unlock in finally is not reached.
        remote.lock(forceLock);
        try {
            NodeWizMeta.WizMeta meta = remote.pullPacks(new PackContext(progress));
            // The downloaded packs become visible only after refresh, and the ancestry checks
            // below need them.
            reader.refresh();
            Head theirs = meta == null ? null : meta.getHead(head);
            if (theirs == null) {
                // If the remote has no such head, nothing more happens and only the downloaded
                // packs remain.
                return;
            }
            Head ours = getHead(head);
            // This is a fast-forward: it applies when the local head is missing, equal to the
            // remote one, or an ancestor of it.
            if (ours == null || isAncestor(ours.getCommit(), theirs.getCommit())) {
                setHead(head, theirs.getCommit());
            } else if (!isAncestor(theirs.getCommit(), ours.getCommit())) {
                setHead(head, merge(head, ours.getCommit(), theirs.getCommit(), strategy).getHash());
            }
        } catch (PullException | LockException e) {
            // These two are rethrown as they are. Any other IOException, including a merge that
            // was refused, becomes a PullException.
            throw e;
        } catch (IOException e) {
            throw new PullException(e);
        } finally {
            remote.unlock();
        }
    }

    /**
     * Uploads the packs the remote lacks and moves the remote's head to the local one; the commits
     * of the head are published as "commits.&lt;head&gt;.meta". Where both have moved apart, the
     * remote head is pulled and merged first.
     */
    public void push(String head, RemotePackRepository remote, boolean forceLock, MergeStrategy strategy, @Nullable Progress<Float> progress) throws PushException, LockException {
        // The head is checked before locking, so a missing head never takes the remote lock.
        Head ours = getHead(head);
        if (ours == null) {
            throw new PushException("no such head " + head);
        }
        remote.lock(forceLock);
        try {
            PackContext context = new PackContext(progress);
            NodeWizMeta.WizMeta meta = remote.getWizMeta(context);
            Head theirs = meta == null ? null : meta.getHead(head);
            Hash commit = ours.getCommit();
            // Packs are pulled first only when the remote head is neither equal to ours nor an
            // ancestor of it, that is, when pushing would not be a fast-forward.
            if (theirs != null && !theirs.getCommit().equals(commit) && !isAncestor(theirs.getCommit(), commit)) {
                remote.pullPacks(context);
                reader.refresh();
                // If ours is an ancestor of theirs, the remote is ahead. Nothing is pushed, and
                // the local head is left for a later pull to move.
                if (!isAncestor(commit, theirs.getCommit())) {
                    commit = merge(head, commit, theirs.getCommit(), strategy).getHash();
                    setHead(head, commit);
                } else {
                    return;
                }
            }
            // commit here is either the local head or the new merge commit. pushPacks uploads the
            // packs the remote lacks.
            remote.pushPacks(context);
            List<Head> heads = new ArrayList<>();
            if (meta != null) {
                // The remote's other heads are kept as they are, and only this head's entry is
                // replaced.
                for (Head h : meta.getHeads()) {
                    if (!h.getName().equals(head)) {
                        heads.add(h);
                    }
                }
            }
            heads.add(new Head(head, commit));
            remote.setWizMeta(context, new NodeWizMeta.WizMeta(heads));
            // The full history of the pushed commit is published, and getRemoteStatus later reads
            // it back with getCommits.
            remote.setCommits(context, head, getHistory(commit));
        } catch (PushException | LockException e) {
            throw e;
        } catch (IOException e) {
            throw new PushException(e);
        } finally {
            remote.unlock();
        }
    }

    /**
     * Merges the tree of theirs into the tree of ours; entries of theirs win.
     */
    private NodeCommit merge(String head, Hash ours, Hash theirs, MergeStrategy strategy) throws IOException {
        // Any other strategy refuses to merge. The caller turns this IOException into a
        // PullException or PushException.
        if (strategy != MergeStrategy.AUTO_MERGE_OVERWRITE) {
            throw new IOException("head " + head + " has diverged from the remote");
        }
        MergeTree tree = getTree(ours);
        tree.getRoot().mergeTree(getTree(theirs).getRoot());
        // nanoTime only gives the temporary stage a name that differs from earlier merge stages.
        // DiscardOnSuccess removes the stage once the commit is written.
        Stage stage = openStage("merge-" + System.nanoTime());
        List<Hash> parents = new ArrayList<>();
        // The parents are ordered ours first, then theirs.
        parents.add(ours);
        parents.add(theirs);
        return stage.commit(System.currentTimeMillis(), parents, "merge " + head, tree, Stage.OnCommitOption.DiscardOnSuccess);
    }

    /**
     * @return for every local head how it stands against the remote
     */
    public List<RemoteStatus> getRemoteStatus(RemotePackRepository remote, boolean forceLock) throws PullException, LockException {
        remote.lock(forceLock);
        try {
            NodeWizMeta.WizMeta meta = remote.getWizMeta(new PackContext(null));
            List<WizPackFile> remotePacks = remote.getPacks();
            List<RemoteStatus> result = new ArrayList<>();
            for (Head h : getHeads()) {
                Head theirs = meta == null ? null : meta.getHead(h.getName());
                Set<Hash> local = hashes(getHistory(h.getCommit()));
                // If the remote has no such head, the remote set is empty and every local commit
                // counts as ahead.
                Set<Hash> remoteCommits = theirs == null ? new HashSet<>() : hashes(remote.getCommits(new PackContext(null), h.getName()));
                // For example, a local history C, B, A and remote commits D, B, A give ahead [C]
                // and behind [D].
                List<Hash> ahead = new ArrayList<>();
                for (Hash c : local) {
                    if (!remoteCommits.contains(c)) {
                        ahead.add(c);
                    }
                }
                List<Hash> behind = new ArrayList<>();
                for (Hash c : remoteCommits) {
                    if (!local.contains(c)) {
                        behind.add(c);
                    }
                }
                result.add(new RemoteStatus(h.getName(), meta, getCommit(h.getCommit()), getPackFiles(), remotePacks, ahead, behind));
            }
            return result;
        } catch (PullException | LockException e) {
            throw e;
        } catch (IOException e) {
            throw new PullException(e);
        } finally {
            remote.unlock();
        }
    }

    /**
     * The packs of this repository as seen by a transfer.
     */
    private final class PackContext implements WizPackContext {
        @Nullable
        private final Progress<Float> progress;

        PackContext(@Nullable Progress<Float> progress) {
            this.progress = progress;
        }

        @Override
        public Options getOptions() {
            return options;
        }

        @Override
        public List<WizPackFile> getPacks() {
            return getPackFiles();
        }

        private File file(String id) throws IOException {
            // Ids that could leave the packs folder through a separator or ".." are rejected. The
            // id must have at least two characters for the fan-out split.
            if (id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.indexOf(File.separatorChar) >= 0 || id.contains("..")) {
                throw new IOException("invalid pack id " + id);
            }
            // The first two characters name the fan-out folder and the rest name the file, which
            // reverses the way getPackFiles builds ids.
            return new File(new File(getPacksFolder(), id.substring(0, 2)), id.substring(2));
        }

        @Override
        public void addPack(String id, InputStream in) throws IOException {
            File dst = file(id);
            // The temporary file has a dot name and sits directly in packs, so listPackFiles
            // ignores it while it is still incomplete.
            File tmp = new File(getPacksFolder(), "." + id + ".part");
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                // Bytes are copied until read returns -1. The input stream is not closed here.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            if (!dst.getParentFile().isDirectory() && !dst.getParentFile().mkdirs()) {
                throw new IOException("cannot create " + dst.getParentFile());
            }
            // The pack appears under its final name only after it has been fully written.
            if (!tmp.renameTo(dst)) {
                throw new IOException("cannot move " + tmp + " to " + dst);
            }
            // The id is the hex form of the pack hash. The reader is not refreshed here; pull and
            // push call refresh after pullPacks.
            options.getPackLogger().addPack(new Hash(io.Base16.decode(id)), dst.length());
        }

        @Override
        public <R> R getPack(String id, ExceptionalFunction<R, InputStream, IOException> reader) throws IOException {
            // The stream is closed when the function returns or throws, so the function must not
            // keep hold of it.
            try (InputStream in = new FileInputStream(file(id))) {
                return reader.apply(in);
            }
        }

        @Override
        public void publishProgress(float p) {
            // Without a progress sink, updates are dropped.
            if (progress != null) {
                progress.publishProgress(p);
            }
        }
    }

    /**
     * Reads through all packs of the packs folder; trees and commits go through the node cache.
     */
    private final class PackReader implements NodeReader {
        /**
         * The map holds one open reader per pack file, and its insertion order sets the order in
         * which packs are searched.
         */
        private final Map<File, PackFileReader> readers = new LinkedHashMap<>();

        synchronized List<File> listPackFiles() {
            List<File> files = new ArrayList<>();
            // Only files one level below packs count as packs, so files placed directly in packs
            // are skipped.
            File[] fanOuts = getPacksFolder().listFiles();
            if (fanOuts != null) {
                for (File fanOut : fanOuts) {
                    File[] packs = fanOut.isDirectory() ? fanOut.listFiles() : null;
                    if (packs != null) {
                        for (File p : packs) {
                            // Dot names mark temporary files still being written.
                            if (p.isFile() && !p.getName().startsWith(".")) {
                                files.add(p);
                            }
                        }
                    }
                }
            }
            // The list is sorted so the search order stays the same across rescans.
            Collections.sort(files);
            return files;
        }

        synchronized void refresh() throws IOException {
            List<File> files = listPackFiles();
            // The keys are copied because the map changes inside the loop. Readers of files that
            // have vanished are closed.
            for (File f : new ArrayList<>(readers.keySet())) {
                if (!files.contains(f)) {
                    readers.remove(f).close();
                }
            }
            // Readers that are already open are kept, and only new files are opened. If opening
            // one fails, the packs opened before it stay registered.
            for (File f : files) {
                if (!readers.containsKey(f)) {
                    readers.put(f, PackFileReader.open(options, f));
                }
            }
        }

        synchronized void close() throws IOException {
            for (PackFileReader r : readers.values()) {
                r.close();
            }
            readers.clear();
        }

        @Nullable
        @Override
        public synchronized NodeType getType(Hash id) {
            for (PackFileReader r : readers.values()) {
                NodeType t = r.getType(id);
                if (t != null) {
                    return t;
                }
            }
            return null;
        }

        @Nullable
        @Override
        @SuppressWarnings("unchecked")
        public synchronized <N extends Node> N readNode(Hash id) throws IOException {
            // Only trees and commits ever enter the cache, so every other node type is read from
            // the packs each time.
            Node cached = options.getARC().get(id);
            if (cached != null) {
                return (N) cached;
            }
            for (PackFileReader r : readers.values()) {
                // The first pack that holds the hash wins, in map order.
                N n = r.readNode(id);
                if (n != null) {
                    if (n.getType() == NodeType.Tree || n.getType() == NodeType.Commit) {
                        options.getARC().offer(n);
                    }
                    return n;
                }
            }
            return null;
        }

        @Nullable
        @Override
        public synchronized RawNode readRaw(Hash id, @Nullable RawNode buf) throws IOException {
            for (PackFileReader r : readers.values()) {
                // The same buffer is passed to each reader in turn until one returns the node.
                RawNode n = r.readRaw(id, buf);
                if (n != null) {
                    return n;
                }
            }
            return null;
        }

        @Nullable
        @Override
        public synchronized <S extends StatNode> S readStat(Hash id, @Nullable S next) throws IOException {
            for (PackFileReader r : readers.values()) {
                S n = r.readStat(id, next);
                if (n != null) {
                    return n;
                }
            }
            return null;
        }
    }
}
