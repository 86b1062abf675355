package de.brilaro.android.vfsresources;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.brilaro.vfs.AbsDataObject;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

/**
 * A read-only virtual file system of app resources (raw or drawable files) registered by name:
 * the root lists them, {@code /name} is one of them as a {@link VDOResource}, which copies the
 * resource to a file in the cache folder the first time it is read as a local file.
 */
public class VFSResources implements VirtualFileSystem {

    /**
     * A registered resource.
     */
    public static final class Resource {
        /**
         * a raw resource (res/raw)
         */
        public static final int TYPE_RAW = 0;
        /**
         * a drawable resource (res/drawable)
         */
        public static final int TYPE_DRAWABLE = 1;

        private final String mName;
        private final int mId;
        private final int mType;
        private final boolean mUngzip;

        /**
         * @param ungzip true: the resource is gzip-compressed and is unpacked when copied
         */
        public Resource(String name, int id, int type, boolean ungzip) {
            mName = name;
            mId = id;
            mType = type;
            mUngzip = ungzip;
        }

        public String getName() {
            return mName;
        }

        public int getId() {
            return mId;
        }

        public int getType() {
            return mType;
        }

        public boolean isUngzip() {
            return mUngzip;
        }
    }

    private final Context mContext;
    private final String mUid;
    private final File mCacheDir;
    private final Map<String, Resource> mResources = new LinkedHashMap<>();
    private boolean mDestroyed;

    /**
     * @param uid      the id of this file system in its uris
     * @param cacheDir where the resources are copied to
     */
    public VFSResources(Context context, String uid, File cacheDir) {
        mContext = context;
        mUid = uid;
        mCacheDir = cacheDir;
    }

    public VFSResources(Context context, String uid) {
        this(context, uid, new File(context.getCacheDir(), "vfsresources-" + uid));
    }

    public Context getContext() {
        return mContext;
    }

    public File getCacheDir() {
        return mCacheDir;
    }

    public synchronized VFSResources register(Resource resource) {
        mResources.put(resource.getName(), resource);
        return this;
    }

    @Override
    public synchronized VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        if (!mUid.equals(uri.getUID())) {
            throw new FileSystemException("not of " + mUid + ": " + uri);
        }
        String path = uri.getPath();
        if (path.isEmpty() || path.equals("/")) {
            return getRoot();
        }
        String name = path.substring(1);
        Resource res = mResources.get(name);
        if (res == null) {
            throw new FileSystemException("no resource " + name + " in " + mUid);
        }
        return new VDOResource(this, uri, name, true, res);
    }

    @Override
    public VirtualDataObject getRoot() {
        return new Root();
    }

    @Override
    public String getUID() {
        return mUid;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException {
        throw new UnkownAbstractionException(this, clazz);
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> clazz) {
        return false;
    }

    /**
     * The root: lists the registered resources.
     */
    private final class Root extends AbsDataObject {
        Root() {
            super(VFSResources.this, VFSURI.create(mUid, "/"), mUid, true);
        }

        @Override
        public boolean isContainer() {
            return true;
        }

        @Override
        public List<VirtualDataObject> getChildren() {
            List<VirtualDataObject> l = new ArrayList<>();
            synchronized (VFSResources.this) {
                for (String name : mResources.keySet()) {
                    try {
                        l.add(wrap(VFSURI.create(mUid, "/" + name)));
                    } catch (FileSystemException e) {
                        // registered names always resolve
                    }
                }
            }
            return l;
        }

        @Override
        public VirtualDataObject getChild(String id) throws FileSystemException {
            return wrap(VFSURI.create(mUid, "/" + id));
        }

        @Override
        public boolean hasChild(String id) {
            synchronized (VFSResources.this) {
                return mResources.containsKey(id);
            }
        }

        @Override
        public VirtualDataObject getParent() {
            return null;
        }

        @Override
        public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException {
            throw new UnkownAbstractionException(this, clazz);
        }

        @Override
        public <E> boolean hasAbstraction(Class<E> clazz) {
            return false;
        }
    }
}
