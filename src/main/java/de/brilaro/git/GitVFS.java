/*
 * Presents a Git object store as a tree of virtual data objects. getRoot asks GitStorage for the
 * "master" head and wraps that SHA-1 in a TreeVDO. A TreeVDO loads its GitTree on demand and turns
 * directory entries into further TreeVDOs and regular-file entries into FileVDOs, each keeping a
 * reference to its parent. A FileVDO maps its SHA-1 to an object file through the same storage and
 * exposes it as a local file or an input stream. Both inner classes reach storage through the
 * enclosing instance's mStorage field.
 */
package de.brilaro.git;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class GitVFS implements VirtualFileSystem
{
    /**
     * Shared by the inner classes for head lookup, tree loading and resolving object files.
     */
    private GitStorage mStorage;
    private AtomicLong mIdCounter;

    public GitVFS(GitStorage storage)
    {
        mStorage = storage;
    }

    @Override
    public void commit(String s, boolean b)
    {

    }

    @Override
    public VirtualDataObject wrap(VFSURI vfsuri) throws FileSystemException
    {
        return null;
    }

    @Override
    public void destroy() throws Exception
    {

    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException
    {
        // The SHA-1 returned for the head is used directly as the root tree id; if it is null, the
        // root simply reports no children.
        String rootSha1 = mStorage.readHead("master");
        // The root is the only node created with a null parent.
        return new TreeVDO(rootSha1,null);
    }

    @Override
    public String getUID()
    {
        return null;
    }

    @Override
    public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException
    {
        return null;
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> clazz)
    {
        return false;
    }

    @Override
    public boolean isDestroyed()
    {
        return false;
    }

    @Override
    public void rollback()
    {

    }

    /**
     * Container node for one Git tree, identified by its SHA-1; the loaded tree and the built
     * child list are cached per instance.
     */
    private class TreeVDO implements VirtualDataObject {
        private String mSha1;
        /**
         * Stays null until a tree has been loaded successfully; after that getChildren returns
         * this same list instance on every call.
         */
        private List<VirtualDataObject> mChildren;
        private VirtualDataObject mParent;
        private GitTree mTree;

        private TreeVDO(String sha1, VirtualDataObject parent){
            mSha1 = sha1;
            mParent = parent;
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException
        {
            if(mChildren != null){return mChildren;}

            // The empty lists returned here and below are new on each call and are not cached, so
            // a later call tries again.
            if(mSha1 == null)
            {
                return new ArrayList<>(0);
            }

            // The tree is fetched only once; if storage returns null, mTree stays null and the
            // next call asks storage again.
            if(mTree == null){
                mTree = mStorage.getTree(mSha1);
            }

            if(mTree == null)
            {
                return new ArrayList<>(0);
            }

            // Sized to the entry count, but entries of other modes are skipped below, so the list
            // can end up shorter.
            mChildren = new ArrayList<>(mTree.getEntries().size());

            for(GitTree.GitTreeEntry te : mTree.getEntries()){

                switch (te.getMode())
                {
                    case DIRECTORY:
                        mChildren.add(new TreeVDO(te.getSha1(), this));
                        break;
                    case REGULAR_FILE:
                        mChildren.add(new FileVDO(te.getSha1(), this));
                        break;
                    // Entries whose mode is neither DIRECTORY nor REGULAR_FILE get no node and are
                    // absent from the children.
                    default:continue;
                }
            }

            return mChildren;
        }

        @Override
        public String getId()
        {
            // The id is the content SHA-1, so two entries with identical content share an id and
            // getChild finds only the first.
            return mSha1;
        }

        @Override
        public VFSURI getURI() throws FileSystemException
        {
            return VFSURI.create(GitVFS.this.getUID(), mSha1);
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException
        {
            return mParent;
        }

        @Override
        public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException
        {
            return null;
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> clazz)
        {
            return false;
        }

        @Override
        public boolean isContainer() throws FileSystemException
        {
            return true;
        }

        @Override
        public VirtualFileSystem getContext()
        {
            return GitVFS.this;
        }

        @Override
        public VirtualDataObject getChild(String uuid) throws FileSystemException
        {
            // Linear scan over getChildren, which loads the tree on first use; returns the first
            // child with a matching id, or null when none matches.
            for (VirtualDataObject vdo : getChildren()) {
                if( vdo.getId().equals(uuid)){
                    return vdo;
                }
            }
            return null;
        }

        @Override
        public boolean hasChild(String uuid) throws FileSystemException
        {
            return getChild(uuid) != null;
        }

        @Override
        public void destroy() throws Exception
        {

        }

        @Override
        public boolean isDestroyed()
        {
            return false;
        }
    }

    /**
     * Leaf node for one Git object; it is its own implementation of the local-file and stream-read
     * abstractions.
     */
    private class FileVDO implements VirtualDataObject, OperationLocalFile, OperationStreamRead
    {
        private String mSha1;
        private VirtualDataObject mParent;

        private FileVDO(String sha1, VirtualDataObject parent) {
            mSha1 = sha1;
            mParent = parent;
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException
        {
            throw new FileSystemException("not supported on a file");
        }

        @Override
        public String getId()
        {
            return mSha1;
        }

        @Override
        public VFSURI getURI() throws FileSystemException
        {
            return VFSURI.create(GitVFS.this.getUID(),mSha1);
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException
        {
            return mParent;
        }

        @Override
        public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException
        {
            // Only the exact classes OperationLocalFile and OperationStreamRead are accepted; any
            // other class, such as VirtualDataObject itself, throws UnkownAbstractionException.
            if( !hasAbstraction(clazz)){
                throw new UnkownAbstractionException(this,clazz);
            }
            return (E)this;
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> clazz)
        {
            return clazz == OperationLocalFile.class || clazz == OperationStreamRead.class;
        }

        @Override
        public boolean isContainer() throws FileSystemException
        {
            return false;
        }

        @Override
        public VirtualFileSystem getContext()
        {
            return GitVFS.this;
        }

        @Override
        public VirtualDataObject getChild(String uuid) throws FileSystemException
        {
            throw new FileSystemException("not supported on a file");

        }

        @Override
        public boolean hasChild(String uuid) throws FileSystemException
        {
            throw new FileSystemException("not supported on a file");
        }

        @Override
        public void destroy() throws Exception
        {

        }

        @Override
        public boolean isDestroyed()
        {
            return false;
        }

        @Override
        public File getFile()
        {
            // Resolved through storage on each call; nothing is cached here.
            return mStorage.getObjectFile(mSha1);
        }

        @Override
        public String getAbsolutePath()
        {
            return getFile().getAbsolutePath();
        }

        @Override
        public InputStream readStream() throws IOException
        {
            // Opens a new stream on every call, and the caller must close it.
            return new FileInputStream(getFile());
        }
    }
}
