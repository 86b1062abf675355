package com.brilaro.wiz.pack;

import com.brilaro.wiz.BlobReader;
import com.brilaro.wiz.BlobWriter;
import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.Node;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.NodeReaderDelegate;
import com.brilaro.wiz.NodeType;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.exception.ChecksumMismatchException;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.NotUniqueException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.node.NodeBlob;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeCommit.Commit;
import com.brilaro.wiz.tree.MergeTree;
import com.brilaro.wiz.tree.MergeTree.MergeTreeVisitOption;
import com.brilaro.wiz.tree.MergeTree.State;
import com.brilaro.wiz.tree.MergeTree.TreeNode;
import com.brilaro.wiz.tree.MergeTree.TreeNodeBlob;
import com.brilaro.wiz.tree.MergeTree.TreeNodeDir;
import com.brilaro.wiz.tree.MergeTree.TreeNodeDirEager;
import com.brilaro.wiz.tree.TreeEntryType;

import de.brilaro.core.json.JSONObject;

import io.Base16;
import io.Streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.ExceptionalFunction;
import std.None;
import std.Panic;
import std.ThreadSafe;

/**
 * A stage contains modifications inside a memory representation. A stage is also the place where
 * a commit is created.
 */
public final class Stage implements Destroyable, ThreadSafe {
    /**
     * The staged tree is persisted as tree.json inside the allocator folder. It is reloaded from
     * there when the stage is reopened.
     */
    private final File fileTree;
    private final Wiz repository;
    private final VolumeAllocator allocator;
    private MergeTree currentTree;
    private MergeTree currentReadOnly;
    private NodeReader unifiedReader;
    private VolumeLocal dstVolume;
    /**
     * Every public method locks on this object, and all mutable fields are read or written only
     * under it. The lock is reentrant, so putBlob, move and putDir can call remove while holding
     * it.
     */
    private final Object methodLock;
    private boolean destroyed;

    public interface VolumeAllocator {
        /**
         * Must either create or open a new volume
         *
         * @return the allocated volume
         */
        VolumeLocal allocate() throws IOException;

        /**
         * returns a folder where the stage can persist the staging information. If there are any other files left, they
         * might be ignored.
         *
         * @return the staging folder
         */
        File getFolder();

        /**
         * Returns true, if this allocator can be considered as completely invalid, so the underlying repository
         * is used.
         *
         * @return true if empty
         */
        boolean isEmpty();

    }

    /**
     * No I/O happens here. The tree, the reader and the volume are all created lazily on first
     * use.
     */
    private Stage(Wiz repository, VolumeAllocator allocator) {
        this.repository = repository;
        this.allocator = allocator;
        this.fileTree = new File(allocator.getFolder(), "tree.json");
        this.methodLock = new Object();
    }

    public Wiz getRepository() {
        return repository;
    }

    /**
     * uses the given volume to create data/update
     */
    public static Stage open(Wiz wiz, VolumeLocal volumeLocal) {

        // With a fixed volume, allocate always returns the same instance. isEmpty is always false,
        // so readers always include this volume.
        return open(wiz, new VolumeAllocator() {
            @Override
            public VolumeLocal allocate() {
                return volumeLocal;
            }

            @Override
            public File getFolder() {
                return volumeLocal.getFolder();
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
    }

    /**
     * Creates a stage which lazily loads a tree and fills the volume later on request
     */
    public static Stage open(Wiz wiz, VolumeAllocator allocator) {
        return new Stage(wiz, allocator);
    }

    /**
     * If tree.json exists the tree is loaded from it, otherwise it starts empty. The read-only
     * view is created together with the tree, so getTree always wraps the current instance.
     * Parsing needs the unified reader, which can allocate the volume.
     */
    private MergeTree getCurrentTree() throws IOException {
        if (currentTree == null) {
            if (fileTree.exists()) {
                currentTree = Streams.readFile(fileTree, input -> {
                    JSONObject json = JSONObject.read(input);
                    return MergeTree.fromJson(getUnifiedReader(), json);
                });
            } else {
                currentTree = MergeTree.createEmpty();
            }
            currentReadOnly = MergeTree.unmodifiable(currentTree);
        }

        return currentTree;
    }

    /**
     * An empty allocator yields a reader over the repository only, without touching the volume.
     * Otherwise the volume is allocated so staged nodes can be read too.
     */
    public NodeReader getUnifiedReader() throws IOException {
        synchronized (methodLock) {
            if (unifiedReader == null) {
                if (allocator.isEmpty()) {
                    unifiedReader = NodeReaderDelegate.create(repository.getReader());
                } else {
                    unifiedReader = NodeReaderDelegate.create(repository.getReader(), getVolume());
                }
            }
            return unifiedReader;
        }
    }

    /**
     * The reader is replaced here on purpose. A reader created earlier for an empty allocator
     * lacks the new volume, and both the reader and dstVolume must see the freshly allocated one.
     */
    private VolumeLocal getVolume() throws IOException {
        if (dstVolume == null) {
            VolumeLocal tmpVolumeLocal = allocator.allocate();
            unifiedReader = NodeReaderDelegate.create(repository.getReader(), tmpVolumeLocal);
            dstVolume = NodeReaderDelegate.create(repository.getOptions(), tmpVolumeLocal, unifiedReader);
        }
        return dstVolume;
    }

    private void checkState() {
        if (destroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }


    /**
     * removes the given path fully recursive
     */
    public void remove(NamePath path) throws IOException {
        synchronized (methodLock) {
            checkState();
            // The in-memory deletion runs first because it returns the removed node. That node's
            // blobs are then purged from the volume.
            TreeNode node = deleteFromMemoryTree(path);

            //let's try to purge any affected blobs as expensive as we can
            removeRecursivePhysically(node);
        }
    }

    /**
     * Null means nothing needs to be purged. For a directory every blob below it at any depth is
     * visited, and the visitor returns true to continue the walk.
     */
    private void removeRecursivePhysically(@Nullable TreeNode n) throws IOException {
        if (n == null) {
            return;
        }

        if (n instanceof TreeNodeBlob) {
            TreeNodeBlob nb = (TreeNodeBlob) n;
            deletePhysically(nb.getBlob());
            deletePhysically(nb.getForks());
            deletePhysically(nb.getAttributes());
        } else {
            TreeNodeDir dir = (TreeNodeDir) n;
            dir.forEach(MergeTreeVisitOption.DeepAll, (c) -> {
                if (c instanceof TreeNodeBlob) {
                    TreeNodeBlob nb = (TreeNodeBlob) c;
                    deletePhysically(nb.getBlob());
                    deletePhysically(nb.getForks());
                    deletePhysically(nb.getAttributes());
                }
                return true;
            });
        }
    }

    /**
     * Writes the given blob into the destination volume and sets the blob as a file in the in-memory tree (which then may overwrite an
     * existing one).
     *
     * @param path     the new file name
     * @param callback the method which receives a stream to write in
     * @return the result as delivered by the callback and the resulting info
     */
    public <R> BlobWriter.StreamInfo<R> putBlob(NamePath path, ExceptionalFunction<R, OutputStream, IOException> callback) throws IOException {
        synchronized (methodLock) {
            checkState();
            // Any previous entry at this path is dropped first, together with its blobs in the
            // volume.
            remove(path);

            BlobWriter.StreamInfo<R> result = getVolume().putBlob(callback);

            // pathState true clears the deleted mark on every parent dir, so the new file becomes
            // visible.
            setBlobIntoMemoryTree(path, result.getNode().getHash(), false, true);
            //TODO check if the node already exists in repository. if so, dont waste disk writes
            return result;
        }
    }

    /**
     * Puts a regular file as blob or a directory as dir at the given path.
     */
    public void putNIO(NamePath path, Path source) throws IOException {
        synchronized (methodLock) {
            // NOFOLLOW_LINKS means a symbolic link counts as neither a regular file nor a
            // directory, so it ends in the Panic below.
            if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
                putBlob(path, out -> {
                    InputStream in = Files.newInputStream(source, StandardOpenOption.READ);
                    try {
                        Streams.transfer(in, out);
                    } finally {
                        in.close();
                    }
                    return None.NIL;
                });
            } else if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                putDir(path);
            } else {
                throw new Panic("currently unsupported");
            }
        }
    }

    @Nullable
    public Hash getBlobHash(NamePath path) throws IOException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            TreeNode n = getCurrentTree().getRoot().getFromTree(path);
            if (n == null) {
                return null;
            }
            if (!(n instanceof TreeNodeBlob)) {
                throw new WrongNodeTypeException(TreeEntryType.Blob, TreeEntryType.Tree);
            }
            return ((TreeNodeBlob) n).getBlob();
        }
    }

    @Nullable
    public Long getBlobSize(Hash hash) throws IOException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            Node node = getUnifiedReader().readNode(hash);
            if (node == null) {
                return null;
            }
            if (!(node instanceof NodeBlob)) {
                throw new WrongNodeTypeException(NodeType.Blob, node.getType());
            }
            return ((NodeBlob) node).getStreamSize();
        }
    }

    @Nullable
    public Long getBlobSize(NamePath path) throws IOException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            TreeNode n = getCurrentTree().getRoot().getFromTree(path);
            if (n == null) {
                return null;
            }
            if (!(n instanceof TreeNodeBlob)) {
                throw new WrongNodeTypeException(TreeEntryType.Blob, n.getType());
            }
            return getBlobSize(((TreeNodeBlob) n).getBlob());
        }
    }

    @Nullable
    public <R> BlobWriter.StreamInfo<R> getBlob(NamePath path, ExceptionalFunction<R, InputStream, IOException> callback) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
        return getBlob(getBlobHash(path), callback);
    }

    /**
     * Copies the node at src from the given tree to dst in the in-memory tree, removing src and dst before.
     */
    public void move(MergeTree tree, NamePath src, NamePath dst, boolean flag) throws IOException, NodeNotFoundException, NotUniqueException {
        synchronized (methodLock) {
            checkState();
            // An empty NamePath is the root, and the root can neither be the source nor the target
            // of a move.
            if (src.size() == 0 || dst.size() == 0) {
                throw new NodeNotFoundException("cannot move root node");
            }
            // The source node is resolved before any removal. This keeps it reachable even when
            // the given tree is this stage's own tree.
            TreeNode n = tree.getRoot().getFromTree(src);
            if (n == null) {
                throw new NodeNotFoundException("the src node is not found in the given tree: " + src);
            }
            deleteFromMemoryTree(src);
            remove(dst);
            // The parent of dst is kept with the changes staged in it (for a top-level dst, the
            // root). The clone takes its name from the last element of dst.
            ensureParent(dst, false, true).putEntry(n.clone(dst.getLast()));
        }
    }

    @Nullable
    public <R> BlobWriter.StreamInfo<R> getBlob(Hash hash, ExceptionalFunction<R, InputStream, IOException> callback) throws IOException, NodeNotFoundException, ChecksumMismatchException, WrongNodeTypeException {
        synchronized (methodLock) {
            checkState();
            return new BlobReader(repository.getOptions(), getUnifiedReader()).readStream(hash, callback);
        }
    }


    /**
     * creates A Directory recursively and/or marks it as non-deleted.
     */
    public void putDir(NamePath path) throws IOException {
        synchronized (methodLock) {
            checkState();
            TreeNode n = getCurrentTree().getRoot().getFromTree(path);
            // we don't need a copy here, since we change the object in place to reduce side effects
            if (!(n instanceof TreeNodeDir)) {
                // well in this case just remove the current node, because no distinction between
                // persistent entry of a different type and a new dir can be made
                remove(path);
                setDirIntoMemoryTree(path, false, true);
            } else {
                // since the tree is modifiable, the original tree remains untouched, we can just change it in place
                TreeNodeDir dir = (TreeNodeDir) n;
                dir.setDeleted(false);
            }
        }
    }

    /**
     * Not a copy but an unmodifiable view of the current tree. try to reuse it as you can.
     */
    public MergeTree getTree() throws IOException {
        checkState();
        synchronized (methodLock) {
            getCurrentTree();
            return currentReadOnly;
        }
    }

    /**
     * Writes a commit node and moves the resulting packs into the repository.
     *
     * @param time    the commit timestamp
     */
    public NodeCommit commit(long time, List<Hash> parents, String message, @Nullable Hash authorHash, @Nullable Hash committerHash, OnCommitOption option) throws IOException {
        synchronized (methodLock) {
            Commit ct = Commit.create(time, parents, authorHash, committerHash, message);
            // The commit node must be written before the volume is closed, and the packs can only
            // be moved once it is closed.
            NodeCommit commit = getVolume().writeCommit(ct);
            // tell the destroy that we are already save, so it makes no sense to flush again
            destroy(false);
            List<File> packs = new ArrayList<>();
            for (File file : getVolume().getPacks()) {
                File p = new File(repository.getFolder(), "packs");

                File dst = getFanoutFile(p, file.getName());

                // Pack names are base16 hashes, which is why they can be decoded into a Hash for
                // the pack logger.
                io.Files.move(file, dst, io.Files.MoveOption.MoveOrDiscard);
                repository.getOptions().getPackLogger().addPack(new Hash(Base16.decode(file.getName())), dst.length());
                packs.add(dst);
            }
            // Listeners are notified once, after all packs have reached their final location.
            repository.notifyChanges(packs);

            switch (option) {
                case Keep:
                    break;

                case DiscardOnSuccess:
                    discard();
                    break;

                // This is reached only for a null-free value not listed above. A null option
                // throws NullPointerException at the switch itself.
                default:
                    throw new Panic();
            }

            return commit;
        }
    }

    public NodeCommit commit(long time, List<Hash> parents, String message, MergeTree mergeTree, OnCommitOption option) throws IOException {
        // Each profiler start is paired with a stop in a finally block, so the nesting stays
        // balanced when an exception is thrown.
        repository.getOptions().getProfiler().start(getClass(), "commit(long,List<Hash>,String,MergeTree,OnCommitOption)");
        try {

            synchronized (methodLock) {
                checkState();
                NodeCommit commit;
                repository.getOptions().getProfiler().start(getClass(), "->destroy");
                try {
                    commit = mergeTree.commit(getVolume(), time, parents, message);
                    repository.getOptions().getARC().offer(commit);
                    // Unlike the other commit, the tree to commit is passed in, so the staged tree
                    // is not what gets written. The volume only provides storage for it.
                    destroy(false);
                } finally {
                    repository.getOptions().getProfiler().stop();
                }

                repository.getOptions().getProfiler().start(getClass(), "->rename");
                List<File> packs = new ArrayList<>();
                try {
                    for (File file : getVolume().getPacks()) {
                        File p = new File(repository.getFolder(), "packs");
                        File dst = getFanoutFile(p, file.getName());
                        io.Files.move(file, dst, io.Files.MoveOption.MoveOrDiscard);
                        repository.getOptions().getPackLogger().addPack(new Hash(Base16.decode(file.getName())), dst.length());
                        packs.add(dst);
                    }
                } finally {
                    repository.getOptions().getProfiler().stop();
                }

                repository.notifyChanges(packs);

                switch (option) {
                    case Keep:
                        break;

                    case DiscardOnSuccess:
                        discard();
                        break;

                    default:
                        throw new Panic();
                }

                return commit;
            }
        } finally {
            repository.getOptions().getProfiler().stop();
        }
    }

    /**
     * Splits a file name into a two-character fanout folder and the rest. For example, "ab12cd"
     * under p becomes p/ab/12cd. Names shorter than two characters throw
     * StringIndexOutOfBoundsException.
     */
    static File getFanoutFile(File p, String fileName) {
        File fanoutPath = new File(p, fileName.substring(0, 2));
        return new File(fanoutPath, fileName.substring(2));
    }

    /**
     * forces to flush the current tree and the volume.
     */
    public void save() throws IOException {
        synchronized (methodLock) {
            checkState();
            // A tree that was never loaded has no changes, so neither tree.json nor the volume is
            // written.
            if (currentTree != null) {

                // write tree
                Streams.writeFile(fileTree, output -> {
                    getCurrentTree().toJson().write(output);
                    return None.NIL;
                });

                getVolume().flush();
            }
        }
    }

    @Override
    public void destroy() {
        destroy(true);
    }

    /**
     * Failures are logged, never thrown. The volume is closed even when saving fails.
     */
    private void destroy(boolean flush) {
        synchronized (methodLock) {
            if (!destroyed) {

                try {
                    if (flush) {
                        save();
                    }
                } catch (Exception ex) {
                    LoggerFactory.getLogger(getClass()).warn("failed to destroy: ", ex);
                } finally {
                    destroyed = true;
                    try {
                        if (dstVolume != null) {
                            dstVolume.close();
                        }

                    } catch (Exception ex) {
                        LoggerFactory.getLogger(getClass()).warn("failed to destroy: ", ex);
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (!destroyed) {
                LoggerFactory.getLogger(getClass()).warn("you should destroy the stage, otherwise you may notice data loss");
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Discards all current modifications, pack files and the underlying stage database and will make this
     * stage non-functional.
     */
    public void discard() throws IOException {
        repository.getOptions().getProfiler().start(getClass(), "discard()");
        try {
            synchronized (methodLock) {
                // The flag is set first, so every later checkState call fails even if cleanup
                // below throws.
                destroyed = true;
                if (dstVolume != null) {
                    dstVolume.close();
                }

                // File.delete fails on a non-empty folder, in which case io.Files.delete handles
                // it.
                if (!allocator.getFolder().delete()) {
                    io.Files.delete(allocator.getFolder());
                }
                dstVolume = null;
                currentTree = null;
                currentReadOnly = null;
                unifiedReader = null;
            }
        } finally {
            repository.getOptions().getProfiler().stop();
        }
    }

    /**
     * A null hash is ignored. Any other hash allocates the volume if it is not open yet.
     */
    private void deletePhysically(@Nullable Hash blob) throws IOException {
        if (blob == null) {
            return;
        }

        getVolume().deleteBlob(blob);
    }

    /**
     * Returns the parent dir of the given path in the memory tree, creating missing parents.
     */
    private TreeNodeDir ensureParent(NamePath path) throws IOException {
        return ensureParent(path, false, false);
    }

    /**
     * Walks every path element except the last and returns the parent dir. For example, a/b/c
     * ensures a and a/b and returns a/b. eagerParentState marks newly created dirs as deleted and
     * TRANSIENT, so a deletion can be recorded below parents that do not exist. pathState clears
     * the deleted mark on every dir along the way.
     */
    private TreeNodeDir ensureParent(NamePath path, boolean eagerParentState, boolean pathState) throws IOException {
        // traverse the tree towards the parent path
        TreeNodeDir d = getCurrentTree().getRoot();
        for (int i = 0; i < path.size() - 1; i++) {
            Name name = path.get(i);
            TreeNode n = d.getChild(name);

            if (n == null) {
                TreeNodeDirEager n2 = new TreeNodeDirEager(name);
                d.putEntry(n2);
                if (eagerParentState) {
                    n2.setDeleted(true);
                    n2.setState(State.TRANSIENT);
                }
                n = n2;
            } else if (!(n instanceof TreeNodeDir)) {
                //TODO find better solution: when intermediate nodes vanish, we should preserve some deleted children!
                n = new TreeNodeDirEager(name);
                d.putEntry(n);
            }

            if (pathState) {
                n.setDeleted(false);
            }

            d = (TreeNodeDir) n;

        }
        return d;
    }

    private TreeNodeBlob setBlobIntoMemoryTree(NamePath path, Hash hash) throws IOException {
        return setBlobIntoMemoryTree(path, hash, false, false);
    }

    private TreeNodeBlob setBlobIntoMemoryTree(NamePath path, Hash hash, boolean eagerParentState, boolean pathState) throws IOException {
        TreeNodeDir d = ensureParent(path, eagerParentState, pathState);
        TreeNodeBlob nb = MergeTree.TreeNodeBlob.createBlob(path.getLast(), hash, null, null);
        d.putEntry(nb);

        return nb;
    }

    private TreeNodeDir setDirIntoMemoryTree(NamePath path, boolean eagerParentState, boolean pathState) throws IOException {
        TreeNodeDir d = ensureParent(path, eagerParentState, pathState);
        // The empty path has no last element, so the root itself is returned.
        if (path.size() == 0) {
            return d; //just to be safe
        }
        // An existing entry of that name is replaced by a new, empty dir.
        TreeNodeDirEager nd = new TreeNodeDirEager(path.getLast());

        d.putEntry(nd);

        return nd;
    }

    @Nullable
    private TreeNode deleteFromMemoryTree(NamePath path) throws IOException {
        //traverse the tree to the last path
        TreeNodeDir nodeDir = getCurrentTree().getRoot();
        for (int i = 0; i < path.size() - 1; i++) {
            Name name = path.get(i);
            TreeNode child = nodeDir.getChild(name);

            //a parent does not exist, so the path is only marked as deleted
            if (child == null) {
                TreeNodeBlob newNb = setBlobIntoMemoryTree(path, Hash.createEmpty(repository.getOptions()), true, false);
                //an empty place holder, which is marked as deleted
                newNb.setDeleted(true);
                return null;
            }

            TreeNodeDir dir = null;
            if (child instanceof TreeNodeDir) {
                dir = (TreeNodeDir) child;
            } else if (child instanceof TreeNodeBlob && child.isDeleted()) {
                // under posix semantics we can transient create a file below a deleted file
                // in that case the deleted file simply pretends to be a dir, while this does not have any meaning
                // any longer
                nodeDir.remove(child.getName());
                dir = new TreeNodeDirEager(name);
                nodeDir.putEntry(dir);
                dir.setDeleted(true);
            }

            if (dir == null) {
                throw new NodeNotFoundException("the path does not exist: " + path + " -> [" + i + "](" + name + ") is not a directory");
            }

            nodeDir = dir;
        }

        Name lastName = path.getLast();
        TreeNode n = nodeDir.getChild(lastName);
        if (n == null) {
            // that path does just not exist, so lets just create a mark and mark it as deleted
            TreeNodeBlob nb = setBlobIntoMemoryTree(path, Hash.createEmpty(repository.getOptions()), true, false);
            nb.setDeleted(true);
            return nb;
        } else {
            // The node stays in the tree marked as deleted instead of being removed. It is
            // returned so its blobs can be purged.
            nodeDir.markDeleted(path.getLast(), true);
            return n;
        }
    }

    public enum OnCommitOption {
        /**
         * Will discard the volatile directory with all temporary designated data.
         */
        DiscardOnSuccess,
        /**
         * Just keeps the data, e.g. to be able to read out a temporary commit
         */
        Keep
    }

}
