package com.brilaro.wiz.tree;

import com.brilaro.wiz.Hash;
import com.brilaro.wiz.Name;
import com.brilaro.wiz.NamePath;
import com.brilaro.wiz.NodeReader;
import com.brilaro.wiz.exception.NodeNotFoundException;
import com.brilaro.wiz.exception.WrongNodeTypeException;
import com.brilaro.wiz.node.NodeCommit;
import com.brilaro.wiz.node.NodeTree;
import com.brilaro.wiz.pack.VolumeWriteable;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import io.Base16;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.BinaryArrayList;
import std.ExceptionalFunction;
import std.Lang;
import std.Panic;

/**
 * A tree consists of multiple nodes of different types of {@link TreeEntryType}.
 * <p>
 * Altering a tree which is not modifiable results in a {@link UnsupportedOperationException}.
 */
public final class MergeTree {
    private final static boolean LAZY_CONVERT = true;


    private final TreeNodeDir mRoot;
    private final boolean mModifiable;

    private MergeTree(TreeNodeDir root, boolean modifiable) {
        mRoot = root;
        mModifiable = modifiable;
    }

    public static MergeTree create(TreeNodeDir root) {
        return new MergeTree(root, true);
    }

    /**
     * Creates an empty tree.
     *
     * @return the new, empty tree.
     */
    public static MergeTree createEmpty() {
        // An empty name marks this directory as a root.
        return new MergeTree(new TreeNodeDirEager(Name.empty()), true);
    }

    public Hash writeNodeTree(VolumeWriteable w) throws IOException {
        return mRoot.writeNodeTree(w);
    }

    /**
     * The tree is written first because the commit records the root tree hash.
     */
    public NodeCommit commit(VolumeWriteable w, long timestamp, List<Hash> parents, String message) throws IOException {
        NodeCommit.Commit commit = NodeCommit.Commit.create(timestamp, parents, writeNodeTree(w), message);
        return w.writeCommit(commit);
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        TreeNodeDir root = mRoot;
        root.toJson(obj);
        return obj;
    }

    public static MergeTree fromJson(NodeReader r, JSONObject json) {
        // The JSON root must describe a directory, otherwise the cast fails.
        TreeNodeDir root = (TreeNodeDir) TreeNode.fromJSON(r, json);
        return new MergeTree(root, true);
    }

    /**
     * The returned tree shares the same root nodes; changes made through the original tree stay
     * visible through it.
     */
    public static MergeTree unmodifiable(MergeTree tree) {
        if (!tree.isModifiable()) {
            return tree;
        }

        return new MergeTree(tree.getRoot(), false);
    }

    public boolean isModifiable() {
        return mModifiable;
    }

    public static MergeTree load(@Nonnull NodeReader reader, @Nonnull NodeCommit.Commit commit, NodeCommit.TreeKind kind) throws IOException {
        TreeNodeDir root;
        switch (kind) {
            default:
                throw new Panic();
            case HIERARCHICAL:
                root = loadTree(reader, commit.getTree());
                break;
            case RELATIONAL:
                root = loadTree(reader, commit.getRelationalTree());
                break;
        }
        return new MergeTree(root, true);
    }

    @Deprecated
    public static MergeTree load(@Nonnull NodeReader reader, @Nonnull NodeCommit.Commit commit) throws IOException {
        return load(reader, commit, NodeCommit.TreeKind.HIERARCHICAL);
    }

    public static TreeNodeDir loadTree(NodeReader reader, Hash hash) throws IOException {
        // A commit without a tree of the requested kind ends here in a panic.
        if (hash == null) {
            throw new Panic();
        }
        // Nothing is read until the children are first accessed. The root has an empty name, which
        // is what isRoot checks.
        return new TreeNodeDirLazy(reader, hash, Name.empty(), null, null);
    }

    public TreeNodeDir getRoot() {
        return mRoot;
    }

    private static BinaryArrayList<TreeNode> convert(NodeReader reader, BinaryArrayList<TreeEntry> entries) {
        return LazyBinaryConverterList.wrap(reader, entries);
    }

    public final static class FlatEntry {
        private final TreeNode entry;
        private final TreeEntryStatus status;
        private final NamePath path;

        public FlatEntry(NamePath path, TreeNode entry, TreeEntryStatus status) {
            this.entry = entry;
            this.status = status;
            this.path = path;
        }

        public NamePath getPath() {
            return path;
        }

        public TreeEntryStatus getStatus() {
            return status;
        }

        public TreeNode getEntry() {
            return entry;
        }
    }

    /**
     * A simple dummy tree node which is used to get candidates from trees.
     * <p>
     * Other uses are probably dangerous!
     */
    private final static class TreeNodeDummy extends TreeNode {
        TreeNodeDummy(Name name) {
            super(name, TreeEntryType.Blob, null, null);
        }

        @Override
        void onToJson(JSONObject out) {
            throw new Panic();
        }

        @Override
        public TreeNode clone(Name name) {
            return new TreeNodeDummy(name);
        }
    }

    /**
     * A node of a {@link MergeTree}.
     */
    public abstract static class TreeNode {
        private final Name mName;
        private final TreeEntryType mType;
        //set to true when this node has been modified
        private boolean mModified;
        private State mState = State.UNKOWN;

        /**
         * The attributes of this node. May be null.
         */
        private Hash mAttributes;

        /**
         * The forks of this node. May be null.
         */
        private Hash mForks;

        private MergeTree mParentTree;


        private TreeNode(Name name, TreeEntryType type, @Nullable Hash attr, @Nullable Hash forks) {
            mAttributes = attr;
            mName = name;
            mForks = forks;
            mType = type;
        }

        /**
         * Returns true if this tree or any child has been modified.
         *
         * @return true if this tree or any child has been modified
         * @throws IOException if a child cannot be lazy loaded
         */
        public boolean isModified() throws IOException {
            return mModified;
        }

        protected boolean hasModifiedFlag() {
            return mModified;
        }

        protected void setModified(boolean modified) {
            mModified = modified;
        }

        /**
         * Identity-based: TreeNode does not override hashCode, so two separate node objects with
         * equal content usually get different revisions. Blobs and unloaded lazy directories
         * override this with content hashes.
         */
        public String getRevision() {
            return Integer.toString(hashCode());
        }

        void toJson(JSONObject out) {
            out.put("name", Base16.encode(mName));
            if (mAttributes != null) {
                out.put("attr", Base16.encode(mAttributes));
            }
            if (mForks != null) {
                out.put("fork", Base16.encode(mForks));
            }
            out.put("type", mType.getId());
            out.put("state", mState.ordinal());
            onToJson(out);
        }

        abstract void onToJson(JSONObject out);

        static TreeNode fromJSON(NodeReader reader, JSONObject json) {
            Name name = new Name(Base16.decode(json.getString("name")), true);
            Hash attr;

            if (json.has("attr")) {
                attr = new Hash(Base16.decode(json.getString("attr")));
            } else {
                attr = null;
            }

            Hash forks;
            if (json.has("fork")) {
                forks = new Hash(Base16.decode(json.getString("fork")));
            } else {
                forks = null;
            }

            TreeEntryType type = TreeEntryType.fromId((byte) json.getInt("type"));
            // An ordinal outside the State range throws here.
            State state = State.values()[json.getInt("state")];
            TreeNode node;

            switch (type) {
                default:
                    throw new Panic();
                case Blob:
                    node = new TreeNodeBlob(name, type, new Hash(Base16.decode(json.getString("blob"))), attr, forks);
                    break;
                case Tree:
                    Hash tree = null;
                    // A "nodesTree" hash selects a lazy directory reading from reader; otherwise a
                    // "nodes" array must be present.
                    if (json.has("nodesTree")) {
                        tree = new Hash(Base16.decode(json.getString("nodesTree")));
                    }
                    if (tree == null) {
                        JSONArray children = json.getJSONArray("nodes");
                        List<TreeNode> l = new ArrayList<>(children.length());
                        for (int i = 0; i < children.length(); i++) {
                            l.add(TreeNode.fromJSON(reader, children.getJSONObject(i)));
                        }

                        // The array is read in the order onToJson wrote it, which is the order of
                        // the children list sorted by ENTRY_COMPARATOR.
                        node = new TreeNodeDirEager(name, BinaryArrayList.wrap(l, ENTRY_COMPARATOR), attr, forks);
                    } else {
                        node = new TreeNodeDirLazy(reader, tree, name, attr, forks);
                    }
                    break;
            }
            // Constructors take no state, so it is restored after the node is built.
            node.mState = state;
            return node;
        }

        /**
         * Returns true if this TreeNode is not attached to a {@link MergeTree} or if that tree is modifiable.
         *
         * @return true if this TreeNode is detached or its {@link MergeTree} is modifiable
         */
        public boolean isModifiable() {
            // A node without a parent tree counts as modifiable.
            if (mParentTree == null) {
                return true;
            }
            return mParentTree.isModifiable();
        }

        public State getState() {
            return mState;
        }

        public void setState(State state) {
            mState = state;
        }

        /**
         * Marks this entry as deleted. Deleted entries are not written in the new tree.
         *
         * @param deleted true to mark as deleted, false to reset the state
         * @throws UnsupportedOperationException if this tree is not modifiable
         */
        public void setDeleted(boolean deleted) throws UnsupportedOperationException {
            // Un-deleting resets to UNKOWN, so a previous TRANSIENT state is lost. Either call
            // marks the node modified.
            if (!isModifiable()) {
                throw new UnsupportedOperationException();
            }
            mModified = true;

            if (deleted) {
                mState = State.DELETED;
            } else {
                mState = State.UNKOWN;
            }
        }

        /**
         * Returns whether this entry has been deleted.
         *
         * @return whether this entry has been deleted.
         */
        public boolean isDeleted() {
            return mState == State.DELETED;
        }

        /**
         * Sets the attributes of this node.
         *
         * @param attributes the attributes, may be null
         * @throws UnsupportedOperationException if this tree is not modifiable
         */
        public void setAttributes(Hash attributes) throws UnsupportedOperationException {
            if (!isModifiable()) {
                throw new UnsupportedOperationException();
            }
            mModified = true;

            mAttributes = attributes;
        }


        /**
         * Sets the forks of this node.
         *
         * @param forks the forks, may be null
         * @throws UnsupportedOperationException if this tree is not modifiable
         */
        public void setForks(Hash forks) throws UnsupportedOperationException {
            if (!isModifiable()) {
                throw new UnsupportedOperationException();
            }
            mModified = true;

            mForks = forks;
        }

        /**
         * Returns the forks object or null.
         *
         * @return the forks object or null.
         */
        @Nullable
        public Hash getForks() {
            return mForks;
        }


        /**
         * Returns the attributes object or null.
         *
         * @return the attributes object or null.
         */
        @Nullable
        public Hash getAttributes() {
            return mAttributes;
        }

        public Name getName() {
            return mName;
        }

        public TreeEntryType getType() {
            return mType;
        }

        @Override
        public String toString() {
            return getType() + ": " + getName();
        }

        public abstract TreeNode clone(Name name);
    }

    /**
     * Represents a node directory in the merge tree. This has always of type {@link TreeEntryType#Tree}.
     */
    public static abstract class TreeNodeDir extends TreeNode {

        private TreeNodeDir(Name name, TreeEntryType type, @Nullable Hash attr, @Nullable Hash forks) {
            super(name, type, attr, forks);
        }

        /**
         * For a lazy directory this reads the stored tree on first call.
         */
        public long size() throws IOException {
            return getChildrenInternal().size();
        }

        public boolean isRoot() {
            return getName().size() == 0;
        }

        /**
         * For unloaded lazy children this loads them; TreeNodeDirLazy overrides this to avoid
         * that.
         */
        public boolean isModified() throws IOException {
            if (super.isModified()) {
                return true;
            }
            BinaryArrayList<TreeNode> l = getChildrenInternal();
            for (TreeNode child : l) {
                if (child.isModified()) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Returns the node for the given path, which may also be an empty, making this node itself. If the path is absent
         * NULL is returned.
         * <pre>
         *     /a/b
         *     /a/b/c
         *     /b
         * </pre>
         * A path /a has one child: b, so a must have a children list with size = 1
         * <p>
         * A path /a/b has 2 children c and d, children list size expected to be = 2
         * <p>
         * A path /b is unknown and expected to be null
         * <p>
         * A path /b/c is unknown and expected to be null, since /b is not a tree and results in a
         * {@link WrongNodeTypeException}
         *
         * @param path the path to the node, may be relative
         * @return the node or null
         * @throws IOException            in case of io failures
         * @throws WrongNodeTypeException if a part of the path consists of a Blob instead of a Tree element
         */
        public @Nullable
        TreeNode getFromTree(NamePath path) throws IOException, WrongNodeTypeException {
            // An empty path returns this directory. Every segment except the last must be a
            // directory; a blob there throws WrongNodeTypeException. The last segment may be of
            // any type.
            if (path.size() == 0) {
                return this;
            }
            TreeNodeDir parent = this;
            for (int i = 0; i < path.size() - 1; i++) {
                Name c = path.get(i);
                TreeNode e = parent.getChild(c);
                if (e == null) {
                    return null;
                }
                if (!(e instanceof TreeNodeDir)) {
                    throw new WrongNodeTypeException(TreeEntryType.Tree, e.getType());
                }
                parent = (TreeNodeDir) e;
            }
            return parent.getChild(path.getLast());
        }

        /**
         * Visits the children selected by the given option and invokes the visitor function with each of them. The
         * visitor may return false to cancel.
         *
         * @param option the visit option, which determines what children exactly are going to be invoked
         * @param f      the function to be invoked, must not be null
         * @throws IOException in case of io failures
         */
        public void forEach(MergeTreeVisitOption option, ExceptionalFunction<Boolean, TreeNode, IOException> f) throws IOException {
            // IgnoreUnpopulated has no break on purpose. When this directory is populated it falls
            // through into All and visits the direct children. Otherwise it visits nothing, so an
            // unloaded lazy directory is never read here.
            switch (option) {
                default:
                    throw new Panic();
                case DeepAll:
                    visitRecursive(this, false, f);
                    return;
                case DeepIgnoreUnpopulated:
                    visitRecursive(this, true, f);
                    return;
                case IgnoreUnpopulated:
                    if (!isPopulated()) {
                        return;
                    }
                case All:
                    for (TreeNode e : getChildrenInternal()) {
                        if (!f.apply(e)) {
                            return;
                        }
                    }
                    return;
            }
        }

        /**
         * Returns a copy of all direct sub nodes.
         *
         * @return a copy of all direct sub nodes.
         */
        public List<TreeNode> getChildren() throws IOException {
            return new ArrayList<>(getChildrenInternal());
        }

        /**
         * Depth first traversation
         *
         * @param root              the directory to start from
         * @param ignoreUnpopulated true to skip directories whose children have not been loaded
         * @param f                 the visitor, may return false to cancel
         * @return false if the visitor cancelled
         * @throws IOException in case of io failures
         */
        private static boolean visitRecursive(TreeNodeDir root, boolean ignoreUnpopulated, ExceptionalFunction<Boolean, TreeNode, IOException> f) throws IOException {
            // An unpopulated directory was already passed to the visitor by its parent; only its
            // children are skipped. Nodes are visited before their subtree, and a false from the
            // visitor ends the whole traversal.
            if (ignoreUnpopulated && !root.isPopulated()) {
                return true;
            }
            for (TreeNode e : root.getChildrenInternal()) {
                if (!f.apply(e)) {
                    return false;
                }
                if (e.getType() == TreeEntryType.Tree) {
                    if (!visitRecursive((TreeNodeDir) e, ignoreUnpopulated, f)) {
                        return false;
                    }
                }
            }
            return true;
        }

        protected abstract BinaryArrayList<TreeNode> getChildrenInternal() throws IOException;

        protected abstract boolean isPopulated();

        /**
         * Deleted children are left out of the written tree. Subtrees are written before this
         * entry is added, because the parent entry needs the child's resulting hash. Blobs only
         * reference their existing hash.
         */
        Hash writeNodeTree(VolumeWriteable w) throws IOException {
            WriteableTree blobTree = WriteableTree.createMutable();
            BinaryArrayList<TreeNode> list = getChildrenInternal();
            for (TreeNode e : list) {
                if (e.isDeleted()) {
                    continue;
                }
                switch (e.getType()) {
                    default:
                        throw new Panic();
                    case Tree:
                        TreeNodeDir dir = (TreeNodeDir) e;
                        Hash key = dir.writeNodeTree(w);
                        blobTree.putEntry(TreeEntry.createTree(e.getName(), key, dir.getAttributes(), dir.getForks()));
                        break;
                    case Blob:
                        TreeNodeBlob blob = (TreeNodeBlob) e;
                        blobTree.putEntry(TreeEntry.createBlob(blob.getName(), blob.getBlob(), blob.getAttributes(), blob.getForks()));
                        break;

                }
            }

            return w.writeTree(blobTree).getHash();
        }


        /**
         * Runs through this tree and invokes a diff for its elements.
         *
         * @param other the tree to compare with
         * @return a new tree which contains the differences.
         */
        @Deprecated
        public TreeNodeDir diff(TreeNodeDir other) throws IOException {
            //special fast case for lazy trees
            if (this instanceof TreeNodeDirLazy && other instanceof TreeNodeDirLazy) {
                TreeNodeDirLazy lazyThis = (TreeNodeDirLazy) this;
                TreeNodeDirLazy lazyOther = (TreeNodeDirLazy) other;
                if (lazyThis.getLazyTreeHash() != null && lazyThis.getLazyTreeHash().equals(lazyOther.getLazyTreeHash())) {
                    return new TreeNodeDirEager(getName());
                }
            }

            //slow way: run through the whole tree(s)
            TreeNodeDirEager delta = new TreeNodeDirEager(getName());
            BinaryArrayList<TreeNode> m = getChildrenInternal();
            // Entries that exist only in other are never reported here. A sub-delta is added for
            // every directory present on both sides, even if it turns out empty.
            for (TreeNode mine : m) {
                TreeNode otherChild = other.getChildrenInternal().getElement(mine);
                if (otherChild != null) {
                    if (otherChild instanceof TreeNodeDir && mine instanceof TreeNodeDir) {
                        delta.getChildrenInternal().add(((TreeNodeDir) mine).diff((TreeNodeDir) otherChild));
                    } else {
                        // Blobs are compared by blob hash. A name whose node class differs on the
                        // two sides is reported with this side's node.
                        if (otherChild.getClass() == mine.getClass()) {
                            TreeNodeBlob mineBlob = (TreeNodeBlob) mine;
                            TreeNodeBlob otherBlob = (TreeNodeBlob) otherChild;
                            if (!mineBlob.getBlob().equals(otherBlob.getBlob())) {
                                delta.getChildrenInternal().add(mine);
                            }
                        } else {
                            delta.getChildrenInternal().add(mine);
                        }
                    }
                } else {
                    delta.getChildrenInternal().putElement(mine);
                }
            }

            return delta;
        }

        /**
         * Merges the other tree into this tree.
         *
         * @param other the tree to merge into this one
         * @throws IOException in case of io failures
         */
        public void mergeTree(TreeNodeDir other) throws IOException {
            // Nodes from other are inserted by reference, not cloned, so after merging both trees
            // may share the same node objects.
            for (TreeNode e : other.getChildrenInternal()) {
                // A deleted entry in other only flags an existing child of the same name here; if
                // this directory has no such child, nothing happens.
                if (e.isDeleted()) {
                    markDeleted(e.getName(), true);
                    continue;
                }
                switch (e.getType()) {
                    default:
                        throw new Panic();
                    case Tree:
                        TreeNode mine = getChild(e.getName());
                        if (mine != null) {
                            switch (mine.getType()) {
                                default:
                                    throw new Panic();
                                case Tree:
                                    if (mine instanceof TreeNodeDirLazy && e instanceof TreeNodeDirLazy) {
                                        TreeNodeDirLazy myDir = (TreeNodeDirLazy) mine;
                                        TreeNodeDirLazy otherDir = (TreeNodeDirLazy) e;
                                        // Recursion is skipped only when both sides are unloaded,
                                        // unmodified and point at the same stored tree. A loaded
                                        // directory has no lazy hash, so it always recurses.
                                        if (myDir.isModified() || otherDir.isModified() || myDir.getLazyTreeHash() == null
                                                || !myDir.getLazyTreeHash().equals(otherDir.getLazyTreeHash())) {
                                            ((TreeNodeDir) mine).mergeTree((TreeNodeDir) e);
                                        } //else there is no real difference anyway

                                    } else {
                                        ((TreeNodeDir) mine).mergeTree((TreeNodeDir) e);
                                    }
                                    break;
                                // A directory from other replaces a blob of the same name here.
                                case Blob:
                                    putEntry(e);
                                    break;
                            }
                        } else {
                            // A directory that exists only in other is taken over unless it is
                            // TRANSIENT.
                            if (!(e.getState() == State.TRANSIENT)) {
                                putEntry(e);
                            }
                        }
                        break;
                    case Blob:
                        //a blob always replaces the existing entry
                        putEntry(e);
                        break;
                }
            }
        }


        /**
         * Only this directory gets the modified flag; ancestors notice the change through the
         * recursive isModified.
         */
        public void putEntry(TreeNode child) throws IOException {
            if (!isModifiable()) {
                throw new UnsupportedOperationException();
            }
            setModified(true);
            getChildrenInternal().putElement(child);
        }


        public @Nullable
        TreeNode remove(Name name) throws UnsupportedOperationException, IOException {
            return remove(new TreeNodeDummy(name));
        }


        /**
         * Absent names are ignored. The child is only flagged, not removed, so writeNodeTree omits
         * it and diff reports it as Removed.
         */
        public void markDeleted(Name name, boolean deleted) throws UnsupportedOperationException, IOException {
            if (!isModifiable()) {
                throw new UnsupportedOperationException();
            }

            TreeNodeDummy dummy = new TreeNodeDummy(name);
            TreeNode child = getChildrenInternal().getElement(dummy);
            if (child != null) {
                child.setDeleted(deleted);
            }
        }

        /**
         * This directory is marked modified even if no element was removed.
         */
        public @Nullable
        TreeNode remove(TreeNode element) throws UnsupportedOperationException, IOException {
            if (!isModifiable()) {
                throw new UnsupportedOperationException();
            }
            setModified(true);
            return getChildrenInternal().removeElement(element);
        }

        public @Nullable
        TreeNode getChild(Name name) throws IOException {
            TreeNodeDummy dummy = new TreeNodeDummy(name);
            Object candidate = getChildrenInternal().getElement(dummy);
            return (TreeNode) candidate;
        }

        /**
         * Directories and all of their descendants are included, deleted ones too, keyed and
         * sorted by path. Every lazy subtree is loaded on the way.
         */
        public Map<NamePath, TreeNode> flatten(NamePath root) throws IOException {
            Map<NamePath, TreeNode> obj = new TreeMap<>();
            flatten(root, true, obj);
            return obj;
        }

        private void flatten(NamePath root, boolean recursive, Map<NamePath, TreeNode> obj) throws IOException {
            for (TreeNode node : getChildrenInternal()) {
                switch (node.getType()) {
                    case Tree:
                        NamePath path = root.getChild(node.getName());
                        obj.put(path, node);
                        if (recursive) {
                            ((TreeNodeDir) node).flatten(path, true, obj);
                        }
                        break;
                    default:
                        obj.put(root.getChild(node.getName()), node);
                        break;
                }
            }
        }

        /**
         * Every entry receives the same status.
         */
        public List<FlatEntry> flatten(NamePath path, TreeEntryStatus status) throws IOException {
            Map<NamePath, TreeNode> map = new TreeMap<>();
            flatten(path, true, map);
            List<FlatEntry> obj = new ArrayList<>(map.size());
            for (Map.Entry<NamePath, TreeNode> entry : map.entrySet()) {
                FlatEntry flatEntry = new FlatEntry(entry.getKey(), entry.getValue(), status);
                obj.add(flatEntry);
            }
            return obj;
        }

        /**
         * Both trees are fully flattened, which loads every lazy subtree on either side.
         */
        public List<FlatEntry> diff(NamePath path, TreeNodeDir other) throws IOException {
            Map<NamePath, TreeNode> thisObj = new TreeMap<>();

            //flatten this tree, so we have all paths and their deltas
            flatten(path, true, thisObj);

            //flatten the other tree too, so we see the changes, especially missing values
            Map<NamePath, TreeNode> otherObj = new TreeMap<>();
            other.flatten(path, true, otherObj);

            List<FlatEntry> result = new ArrayList<>();

            //walk this tree, to get the added, removed or modified
            for (Map.Entry<NamePath, TreeNode> entry : thisObj.entrySet()) {
                TreeNode otherNode = otherObj.get(entry.getKey());
                // A deleted node is reported Removed even when other lacks it; deletion is checked
                // before presence in other.
                if (entry.getValue().isDeleted()) {
                    result.add(new FlatEntry(entry.getKey(), entry.getValue(), TreeEntryStatus.Removed));
                    continue;
                }

                if (otherNode == null) {
                    result.add(new FlatEntry(entry.getKey(), entry.getValue(), TreeEntryStatus.Added));
                } else {
                    // A type change at the same path is reported as the removal of other's node
                    // followed by the addition of this one.
                    if (entry.getValue().getType() != otherNode.getType()) {
                        result.add(new FlatEntry(entry.getKey(), otherNode, TreeEntryStatus.Removed));
                        result.add(new FlatEntry(entry.getKey(), entry.getValue(), TreeEntryStatus.Added));
                    } else {
                        // Blobs compare by blob hash and unloaded lazy directories by tree hash.
                        // Any other directory compares by identity hash, so a loaded or eager
                        // directory that is not the same object as its counterpart is reported
                        // Modified. Attribute or fork changes alone are not detected.
                        if (!entry.getValue().getRevision().equals(otherNode.getRevision())) {
                            result.add(new FlatEntry(entry.getKey(), entry.getValue(), TreeEntryStatus.Modified));

                        }
                    }
                }
            }

            //find the removed
            for (Map.Entry<NamePath, TreeNode> entry : otherObj.entrySet()) {
                TreeNode node = thisObj.get(entry.getKey());
                if (node == null) {
                    result.add(new FlatEntry(entry.getKey(), entry.getValue(), TreeEntryStatus.Removed));
                }
            }


            return result;

        }


    }

    /**
     * A leaf node which points to a blob. This has always the type of {@link TreeEntryType#Blob}.
     */
    public final static class TreeNodeBlob extends TreeNode {
        private final Hash mBlob;


        private TreeNodeBlob(Name name, TreeEntryType type, Hash blob, Hash attributes, Hash forks) {
            super(name, type, attributes, forks);
            mBlob = blob;
        }

        @Override
        public TreeNode clone(Name name) {
            return new TreeNodeBlob(name, getType(), getBlob(), getAttributes(), getForks());
        }

        public static TreeNodeBlob createBlob(Name name, Hash blob, @Nullable Hash attributes, @Nullable Hash forks) {
            return new TreeNodeBlob(name, TreeEntryType.Blob, blob, attributes, forks);
        }

        public static TreeNodeBlob createBlob(TreeEntry blob) {
            return new TreeNodeBlob(blob.getName(), TreeEntryType.Blob, blob.getObject(), blob.getAttributes(), blob.getForks());
        }

        /**
         * Content-based revision: two blobs with the same blob hash count as unchanged in
         * diff(NamePath, TreeNodeDir) even if their attributes or forks differ.
         */
        public String getRevision() {
            return getBlob().toString();
        }

        /**
         * Returns the hash of the blob.
         *
         * @return the hash of the blob.
         */
        public Hash getBlob() {
            return mBlob;
        }

        void onToJson(JSONObject out) {
            out.put("blob", Base16.encode(mBlob));
        }
    }


    /**
     * A tree with an eager children list, which can be modified.
     */
    public final static class TreeNodeDirEager extends TreeNodeDir {
        private final BinaryArrayList<TreeNode> mChildren;

        public TreeNodeDirEager(Name name, Hash attr, Hash forks) {
            super(name, TreeEntryType.Tree, attr, forks);
            mChildren = new BinaryArrayList<>(0, ENTRY_COMPARATOR);
        }

        public TreeNodeDirEager(Name name) {
            super(name, TreeEntryType.Tree, null, null);
            mChildren = new BinaryArrayList<>(0, ENTRY_COMPARATOR);
        }

        public TreeNodeDirEager(Name name, List<TreeNode> children) {
            super(name, TreeEntryType.Tree, null, null);
            mChildren = new BinaryArrayList<>(children, ENTRY_COMPARATOR);
        }

        /**
         * The given list becomes the backing children list directly and must already be ordered by
         * ENTRY_COMPARATOR.
         */
        public TreeNodeDirEager(Name name, BinaryArrayList<TreeNode> children, Hash attr, Hash forks) {
            super(name, TreeEntryType.Tree, attr, forks);
            mChildren = children;
        }

        @Override
        public TreeNode clone(Name name) {
            // The clone gets a new children list built from this one; the child nodes themselves
            // are not cloned here.
            return new TreeNodeDirEager(name, new BinaryArrayList<TreeNode>(mChildren, ENTRY_COMPARATOR), getAttributes(), getForks());
        }

        protected BinaryArrayList<TreeNode> getChildrenInternal() {
            return mChildren;
        }


        void onToJson(JSONObject out) {
            JSONArray children = new JSONArray();

            for (int i = 0; i < mChildren.size(); i++) {
                JSONObject child = new JSONObject();
                mChildren.get(i).toJson(child);
                children.put(child);
            }
            out.put("nodes", children);
        }

        @Override
        protected boolean isPopulated() {
            return true;
        }
    }

    /**
     * Wraps the originating Tree object lazily.
     */
    static final class TreeNodeDirLazy extends TreeNodeDir {
        private final Hash mTree;
        private final NodeReader mStorage;
        private BinaryArrayList<TreeNode> mChildren;

        TreeNodeDirLazy(NodeReader storage, Hash tree, Name name, @Nullable Hash attr, @Nullable Hash forks) {
            super(name, TreeEntryType.Tree, attr, forks);
            mTree = tree;
            mStorage = storage;
        }

        /**
         * An unloaded lazy directory answers from its own flag only, so checking it never triggers
         * a read. Once loaded, the children are checked as well.
         */
        @Override
        public boolean isModified() throws IOException {
            if (hasModifiedFlag()) {
                return true;
            }
            if (mChildren == null) {
                return false;
            }
            return super.isModified();
        }

        @Override
        public TreeNode clone(Name name) {
            // The clone shares the storage and stored hash. An already loaded children list is
            // carried over as a new list, so the clone does not re-read.
            TreeNodeDirLazy tree = new TreeNodeDirLazy(mStorage, mTree, name, getAttributes(), getForks());
            if (mChildren != null) {
                tree.mChildren = new BinaryArrayList<TreeNode>(mChildren, ENTRY_COMPARATOR);
            }

            return tree;
        }

        @Override
        public String getRevision() {
            // Before loading, the stored tree hash identifies the content; after loading, the
            // children may have changed, so identity is used instead.
            if (mChildren == null) {
                return mTree.toString();
            } else {
                return super.getRevision();
            }
        }

        /**
         * Returns the tree hash if the children have not been loaded yet, otherwise null.
         *
         * @return null or non null
         */
        @Nullable Hash getLazyTreeHash() {
            if (mChildren != null) {
                return null;
            }
            return mTree;
        }

        @Override
        protected boolean isPopulated() {
            return mChildren != null;
        }

        @Override
        protected BinaryArrayList<TreeNode> getChildrenInternal() throws IOException {
            // The first access reads the stored tree; a missing node raises NodeNotFoundException.
            // After that the loaded list is kept and reused.
            if (mChildren == null) {
                NodeTree treeNode = (NodeTree) mStorage.readNode(mTree);
                if (treeNode == null) {
                    throw new NodeNotFoundException(mTree);
                }
                mChildren = convert(mStorage, treeNode.getTree().getEntriesInternal());
            }
            return mChildren;
        }

        @Override
        Hash writeNodeTree(VolumeWriteable w) throws IOException {
            // Unmodified lazy subtrees are not rewritten; the stored hash is returned as is and
            // nothing is written to w for this subtree.
            if (isModified()) {
                return super.writeNodeTree(w);
            } else {
                //unmodified, so the stored tree can be reused
                return mTree;
            }
        }


        /**
         * Writes the loaded children, or only the tree hash if the children have not been loaded yet.
         *
         * @param out the object to write into
         */
        @Override
        void onToJson(JSONObject out) {
            // Unloaded children are written only as the stored hash, so reading the JSON back
            // needs a NodeReader that can resolve it.
            if (mChildren != null) {
                JSONArray children = new JSONArray();

                for (int i = 0; i < mChildren.size(); i++) {
                    JSONObject child = new JSONObject();
                    mChildren.get(i).toJson(child);
                    children.put(child);
                }
                out.put("nodes", children);
            } else {
                out.put("nodesTree", Base16.encode(mTree));
            }
        }
    }

    /**
     * Serialized JSON stores the ordinal of these constants and fromJSON indexes values() with it.
     * Reordering or inserting constants changes the meaning of JSON written earlier.
     */
    public static enum State {
        DELETED, TRANSIENT, UNKOWN
    }

    /**
     * Used when walking through the hierarchy.
     */
    public static enum MergeTreeVisitOption {
        DeepAll,
        DeepIgnoreUnpopulated,
        All,
        IgnoreUnpopulated
    }

    /**
     * Children are ordered and looked up by name only. That is why a TreeNodeDummy carrying just a
     * name finds the real child in a binary search, and why one directory holds at most one node
     * per name.
     */
    final static Comparator<TreeNode> ENTRY_COMPARATOR = new Comparator<TreeNode>() {
        @Override
        public int compare(TreeNode left, TreeNode right) {
            if (left == null || right == null) {
                return -1;
            }
            return Lang.memcmp(left.getName(), right.getName());
        }
    };
}
