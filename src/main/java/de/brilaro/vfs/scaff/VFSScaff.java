/*
 * Presents a remote storage service as a virtual file system, reaching the service through
 * instances of a pluggable ServiceConnection class that are pooled and reused. Each remote call is
 * wrapped in a ConnectionCallable, submitted to one of three thread pools (metadata, download or
 * background refresh), and run by retry. On an AuthException, retry drops the connection, asks the
 * frontend for a new session and tries again; most callers then wait for the result through block.
 * Entry and parent lookups answer from in-memory caches and refresh stale values in the
 * background, while downloaded bytes go to a StupidFileStore under the base directory. The session
 * is serialized to a per-UID file so a later instance can reuse it, and the mPooledConnections
 * monitor also serializes authentication.
 */
package de.brilaro.vfs.scaff;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.serialization.UtilSerialize;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.mbus.MessageBusFactory;
import de.brilaro.vfs.AbstractionAuthentication;
import de.brilaro.vfs.AbstractionSortable;
import de.brilaro.vfs.CancelledByUserException;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationClearCache;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;
import de.brilaro.vfs.scaff.exceptions.AuthException;
import de.brilaro.vfs.scaff.exceptions.AuthenticationCancelledException;
import de.brilaro.vfs.scaff.exceptions.NetworkException;
import de.brilaro.vfs.scaff.exceptions.ResourceNotFoundException;
import de.brilaro.vfs.scaff.exceptions.ServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

/**
 * Instances come only from create or createForMessageBus because the constructor is private. Each
 * instance owns three thread pools that stay alive until destroy is called.
 */
@Deprecated
public class VFSScaff implements VirtualFileSystem, OperationSync, AbstractionAuthentication, OperationClearCache, AbstractionSortable {
    /**
     * Besides identifying this file system, the UID names the session file, and wrap rejects any
     * URI that carries a different UID.
     */
    private final String uid;
    ///////// CONFIG
    private Class<? extends ServiceConnection> mConnectionClass;
    private ServiceFrontend mFrontend;
    /**
     * Equals 60000 ms. Cached entries older than this are still returned, but a background refresh
     * is queued for them.
     */
    private long mCacheLifetimeMS = 1 * 60 * 1000;
    /**
     * Both timestamps are read by getSession before it takes the lock, so it can notice that
     * another thread authenticated or cancelled while it waited.
     */
    private long mLastAuthenticatedTimestamp;
    private long mLastAuthenticatedCancelledTimestamp;
    /**
     * Holds the session file and the file store. fixMyFolders recreates it together with the files
     * subfolder.
     */
    private File mBaseDir;
    private File mFileCacheDir;
    //open connections kept for reuse
    private List<ServiceConnection> mPooledConnections;
    /**
     * Keyed by entry id. Each holder also records when the entry was fetched, which is the time
     * isOutdated compares against.
     */
    private Map<String, RHolder> mCache;
    /**
     * Parent chains per entry id, aged with the same lifetime as mCache.
     */
    private Map<String, RParentHolder> mParentCache;
    /**
     * Up to 16 concurrent metadata and thumbnail calls. Downloads and background refreshes each
     * get 2 threads.
     */
    private ListeningExecutorService mMetaExecutor;
    private ListeningExecutorService mDownloadExecutor;
    private ListeningExecutorService mBackgroundUpdaterExecutor;
    /**
     * Passed to Future.cancel when a waiting caller is interrupted. While false, the running
     * worker is not interrupted; only the wait is abandoned.
     */
    private boolean mForwardInterrupt = false;
    private StupidFileStore mFileStore;
    private RSession mSession;

    /////// DYN
    private boolean mDestroyed;
    private boolean mDisabledQueuing;
    /**
     * Set when a stored session is loaded or authentication succeeds, and cleared on a user cancel
     * or on logout.
     */
    private boolean mSuccessfullyAuthenticated;
    /**
     * Guarded by its own monitor; each holder refers to its callback and connection only weakly.
     */
    private List<NotifyCallbackHolder> mRegisteredINotifyCallbacks;
    /**
     * Id of the root entry, resolved once by the first getRoot call and reused after that.
     */
    private String mRootFolder;
    /**
     * While null, sort leaves lists in their given order.
     */
    private Comparator<VirtualDataObject> mComparator;
    /**
     * Handed to every new connection on open, and set to null by destroy.
     */
    private VFSContext mContext;

    /**
     * In the code shown here, the mode is only stored and returned by getSyncMode and setSyncMode.
     */
    public enum SyncMode {
        SYNCHRONOUS, ASYNCHRONOUS
    }

    private SyncMode syncMode = SyncMode.SYNCHRONOUS;

    /**
     * The base directory must exist before the file store is opened and the session is read, so a
     * directory that cannot be created fails fast with IOException.
     */
    private VFSScaff(String uid, Class<? extends ServiceConnection> connectionClass, ServiceFrontend frontend, File basedir) throws IOException {
        this.uid = uid;
        mConnectionClass = connectionClass;
        mFrontend = frontend;
        mBaseDir = basedir;
        mFileCacheDir = new File(mBaseDir, "files");
        mPooledConnections = new ArrayList<ServiceConnection>();
        if (!mBaseDir.exists()) {
            mBaseDir.mkdirs();
        }
        // mkdirs reports failure only through its return value, so existence is checked again
        // here.
        if (!mBaseDir.exists()) {
            throw new IOException("basedir not found " + basedir);
        }
        // Initial capacity 100, load factor 0.9 and concurrency level 1.
        mCache = new ConcurrentHashMap<String, RHolder>(100, 0.9f, 1);
        mParentCache = new ConcurrentHashMap<String, RParentHolder>(100, 0.9f, 1);

        mMetaExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(16, new NamedThreadFactory("vfs_" + "meta", Thread.NORM_PRIORITY)));
        mDownloadExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2, new NamedThreadFactory("vfs_" + "dwnload", Thread.NORM_PRIORITY)));
        mBackgroundUpdaterExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2, new NamedThreadFactory("vfs_" + "bg", Thread.NORM_PRIORITY)));

        mFileStore = StupidFileStore.open(mBaseDir, Long.MAX_VALUE);

        // A stored session counts as authenticated, so the first remote call can go ahead without
        // prompting the user.
        mSession = loadSession();
        if (mSession != null) {
            mSuccessfullyAuthenticated = true;
        }

        mRegisteredINotifyCallbacks = new ArrayList<NotifyCallbackHolder>();
        mContext = new VFSContext(this);
    }

    /**
     * On its first use, getRoot resolves the root through the metadata pool, and that can prompt
     * for authentication; getChildren then lists the root. Both errors and a cancel surface to the
     * caller.
     */
    public void ensureRootAuthentication() throws FileSystemException {
        getRoot().getChildren();
    }

    public VFSContext getContext() {
        return mContext;
    }

    /**
     * Writes to a .tmp file, flushes every stream layer and fsyncs before replacing the real file.
     * A crash during the write therefore leaves the previous session file in place. The target is
     * deleted first because File.renameTo does not reliably overwrite on every platform. A
     * FileNotFoundException means the temp file could not be created, so the folders are
     * recreated, but the save is not attempted again. Any other failure is only logged.
     */
    private void saveSession(RSession session) {
        File file = new File(mBaseDir, getUID() + ".session");
        File tmp = new File(mBaseDir, getUID() + ".session.tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    try {
                        oos.writeObject(session);
                        oos.flush();
                        bos.flush();
                        fos.flush();
                        // Forces the bytes to disk before the rename makes them the live session.
                        fos.getFD().sync();
                    } finally {
                        oos.close();
                    }
                } finally {
                    bos.close();
                }
            } finally {
                fos.close();
            }
            file.delete();
            tmp.renameTo(file);
        } catch (FileNotFoundException e) {
            LoggerFactory.getLogger(getClass()).warn("failed to save session: looks like a broken folderstructure", e);
            fixMyFolders();
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to save session", e);
        }
    }

    /**
     * Recreates the base directory and the files subfolder, so later writes have somewhere to go.
     */
    private void fixMyFolders() {
        mkdir("baseDir", mBaseDir);
        mkdir("fileCacheDir", mFileCacheDir);
    }

    /**
     * Logs the folder's state, tries to create it and warns if it still does not exist. It never
     * throws.
     */
    private void mkdir(String name, File f) {
        LoggerFactory.getLogger(getClass()).warn("checking {}", name);
        LoggerFactory.getLogger(getClass()).warn("path exists {} and is located at {}", f.exists(), f);
        f.mkdirs();

        if (!f.exists()) {
            LoggerFactory.getLogger(getClass()).warn("unable to create folder: {}: Is the device ebusy?");
        }
    }

    /**
     * File.length returns 0 for a missing file, so both an absent and an empty session file yield
     * null. A failed deserialization or a stored object that is not an RSession also yields null,
     * which leads to a fresh authentication later.
     */
    private RSession loadSession() {
        File file = new File(mBaseDir, getUID() + ".session");

        try {
            if (file.length() == 0) {
                return null;
            }
            return (RSession) UtilSerialize.deserialize(file);
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to load session", e);
            return null;
        }
    }

    /**
     * Same effect as clearCache, but without synchronizing on this instance.
     */
    public void clearFileCache() {
        mFileStore.clear();
    }

    /**
     * Turns the constructor's IOException into a FileSystemException.
     */
    public static VFSScaff create(String uid, Class<? extends ServiceConnection> connectionClass, ServiceFrontend frontend, File basedir) throws FileSystemException {
        try {
            return new VFSScaff(uid, connectionClass, frontend, basedir);
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Looks up the frontend as a named service on the standard message bus before delegating to
     * create.
     */
    public static VFSScaff createForMessageBus(String uid, Class<? extends ServiceConnection> connectionClass, String messageBusName, File basedir) throws FileSystemException {
        return create(uid, connectionClass, MessageBusFactory.getStandardBus().getService(messageBusName, ServiceFrontend.class), basedir);
    }

    @Override
    public VirtualDataObject wrap(VFSURI vfsuri) throws FileSystemException {
        if (vfsuri == null) {
            return null;
        }
        if (!vfsuri.getUID().equals(getUID())) {
            throw new FileSystemException("uri is unsupported " + vfsuri);
        }

        String p = vfsuri.getPath().substring(1);
        if (p.length() == 0) {
            p = "/";
        }
        REntry entry = getEntry(p);
        if (entry.getType() == REntry.EntryType.FILE) {
            return new VDOStreamFile(this, (RFile) entry);
        }
        return new VDOStreamFolder(this, RFolder.create(entry));
    }


    /**
     * A pooled connection is handed out without checking its state. Otherwise a new instance is
     * made through the class's no-arg constructor and opened with the current session, and
     * getSession may prompt the user while holding the pool lock. The caller owns the connection
     * afterwards and must either return it or destroy it.
     */
    ServiceConnection openConnection(AuthContext authContext) throws NetworkException, AuthException, ServiceException, InstantiationException, IllegalAccessException {
        synchronized (mPooledConnections) {
            if (mPooledConnections.size() > 0) {
                //we are sure they are already open
                return mPooledConnections.remove(0);
            }
        }
        ServiceConnection connection = mConnectionClass.newInstance();
        RSession session = getSession(authContext, false);
        connection.open(getContext(), session);
        return connection;
    }


    void returnConnection(ServiceConnection serviceConnection) {
        synchronized (mPooledConnections) {
            mPooledConnections.add(serviceConnection);
        }
    }

    /**
     * Accepts null, which retry passes when openConnection failed before a connection existed. A
     * failure to close is logged, never thrown.
     */
    void destroyConnection(ServiceConnection serviceConnection) {
        try {
            synchronized (mPooledConnections) {
                mPooledConnections.remove(serviceConnection);
            }
            if (serviceConnection != null) {
                serviceConnection.close();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).warn("failed to destroy connection", e);
            e.printStackTrace();
        }

    }

    /**
     * Repeated calls do nothing. ExecutorService.shutdown lets tasks already queued run to
     * completion. The pool is copied first because destroyConnection removes entries from it.
     * Connections currently borrowed by a running task are not in the pool, so they are not closed
     * here.
     */
    public void destroy() throws Exception {
        if (mDestroyed) {
            return;
        }

        mMetaExecutor.shutdown();
        mDownloadExecutor.shutdown();
        mBackgroundUpdaterExecutor.shutdown();
        synchronized (mPooledConnections) {
            for (ServiceConnection connection : new ArrayList<ServiceConnection>(mPooledConnections)) {
                destroyConnection(connection);
            }
        }
        mDestroyed = true;
        mContext = null;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        if (mRootFolder == null) {
            mRootFolder = block(execMeta(new AuthContext(mSession, "", AuthContext.Action.ROOT_LISTING), new ConnectionCallable<String>() {
                @Override
                public String call(ServiceConnection connection) throws Exception {
                    String rootId = connection.getRoot();
                    RFolderWithChildren _root = (RFolderWithChildren) connection.getEntry(rootId);
                    if (_root == null) {
                        throw new InternalError(connection + ".getEntry(\"" + rootId + "\") returned null which is not allowed.");
                    }

                    RHolder rhEntry = new RHolder();
                    rhEntry.entry = _root;
                    rhEntry.timestamp = System.currentTimeMillis();
                    mCache.put(_root.getId(), rhEntry);
                    return _root.getId();
                }
            }));
        }

        REntry entry = getEntry(mRootFolder);
        // The root is built with a null parent.
        return new VDOStreamFolder(this, null, RFolder.create(entry));
    }


    @Override
    public String getUID() {
        return uid;
    }


    /**
     * Example: threads A and B both snapshot timestamp T0, and A enters first and authenticates,
     * setting T1. When B enters, it sees T1 differ from T0 and returns A's session instead of
     * prompting again; a cancel by A makes B throw in the same way. With forceNewSession, every
     * pooled connection is closed and the session dropped, so the frontend is asked again. A null
     * session from the frontend becomes an empty RSession. A cancel found anywhere in the cause
     * chain becomes CancelledByUserException; any other failure becomes FileSystemException.
     */
    RSession getSession(AuthContext authContext, boolean forceNewSession) {
        //very unperformant: with android its slow anyway
        long lastAuthenticatedTimestamp = mLastAuthenticatedTimestamp;
        long lastAuthenticatedCancelledTimestamp = mLastAuthenticatedCancelledTimestamp;

        synchronized (mPooledConnections) {
            if (mLastAuthenticatedTimestamp != lastAuthenticatedTimestamp) {
                LoggerFactory.getLogger(getClass()).warn("entered critical section and detected that authentication has been performed already, ignoring auth-request");
                return mSession;
            }
            if (mLastAuthenticatedCancelledTimestamp != lastAuthenticatedCancelledTimestamp) {
                LoggerFactory.getLogger(getClass()).warn("entered critical section and detected that authentication has been cancelled already, ignoring auth-request and throwing CancelledByUserException");

                throw new CancelledByUserException("user cancelled already.");
            }

            //if the session is invalid: force to clear the pool and reconnect, test for new session on other cloud storage
            if (forceNewSession) {
                for (ServiceConnection connection : new ArrayList<ServiceConnection>(mPooledConnections)) {
                    destroyConnection(connection);
                }
                //we need a new session, this needs an interaction with the user
                mSession = null;
            }

            if (mSession == null) {
                try {
                    mSession = mFrontend.authenticate(authContext);
                    if (mSession == null) {
                        //looks like a mock or non-authenfn
                        mSession = new RSession();
                    }
                    // Only a successful authentication moves this timestamp.
                    mLastAuthenticatedTimestamp = System.currentTimeMillis();
                    mSuccessfullyAuthenticated = true;

                    saveSession(mSession);
                } catch (Exception e) {
                    if (Objects.traceContains(e, AuthenticationCancelledException.class)) {
                        mLastAuthenticatedCancelledTimestamp = System.currentTimeMillis();
                        mSuccessfullyAuthenticated = false;
                        throw new CancelledByUserException("user does not want to try to authenticate anymore", e);
                    }
                    throw new FileSystemException(e);
                }
            }

            return mSession;
        }
    }

    RSession getCurrentSession() {
        return mSession;
    }

    public ServiceFrontend getInteractionEndpoint() {
        return mFrontend;
    }

    ///////////////////////////////////// ---------------------------------- EXECUTOR STUFF FOLLOWS ---

    interface ConnectionCallable<E> {
        /**
         * One unit of remote work that runs against a connection borrowed for the length of the
         * call.
         */
        public E call(ServiceConnection connection) throws Exception;
    }

    /**
     * On success the connection goes back to the pool. An AuthException from either opening or the
     * call destroys the connection, forces a new session (a user prompt) and recurses. A user
     * cancel destroys the connection and rethrows. Any other Exception destroys the connection and
     * lets the frontend decide between RETRY, which recurses, and failing with
     * FileSystemException. The StackOverflowError handler ends runaway recursion. Errors other
     * than StackOverflowError, such as InternalError, pass through uncaught.
     */
    private <E> E retry(AuthContext authContext, final ConnectionCallable<E> callable) throws FileSystemException {
        ServiceConnection conn = null;
        try {
            conn = openConnection(authContext);
            E result = callable.call(conn);
            returnConnection(conn);
            return result;
        } catch (AuthException authex) {
            //we need a new session, or we need to force a new login
            destroyConnection(conn);

            //this triggers a new user interaction
            mSession = getSession(authContext, true);

            return retry(authContext, callable);
        } catch (CancelledByUserException cbu) {
            destroyConnection(conn);
            throw new CancelledByUserException(cbu);
        } catch (StackOverflowError soe) {
            throw new FileSystemException("to many retries", soe); //defence against: authenticated during critical section --> try again, we got a cancel --> fail
        } catch (Exception e) {
            destroyConnection(conn);
            ServiceFrontend.OnError action = getInteractionEndpoint().onRetryableError(e);
            if (action == ServiceFrontend.OnError.RETRY) {
                return retry(authContext, callable);
            }
            throw new FileSystemException(e);
        }
    }

    /**
     * Full-file downloads run here, at most 2 at a time.
     */
    private <E> ListenableFuture<E> execDownload(final AuthContext authContext, final ConnectionCallable<E> callable) {
        return mDownloadExecutor.submit(new Callable<E>() {
            @Override
            public E call() throws Exception {
                return retry(authContext, callable);
            }
        });
    }

    /**
     * Metadata lookups and foreground thumbnail downloads run here.
     */
    private <E> ListenableFuture<E> execMeta(final AuthContext authContext, final ConnectionCallable<E> callable) {
        return mMetaExecutor.submit(new Callable<E>() {
            @Override
            public E call() throws Exception {
                return retry(authContext, callable);
            }
        });
    }

    /**
     * Refreshes of stale cache data and background re-downloads run here, so they do not take
     * threads from foreground work.
     */
    private <E> ListenableFuture<E> execBackground(final AuthContext authContext, final ConnectionCallable<E> callable) {
        return mBackgroundUpdaterExecutor.submit(new Callable<E>() {
            @Override
            public E call() throws Exception {
                return retry(authContext, callable);
            }
        });
    }

    /**
     * Waits for the future on the caller's thread. Only an ExecutionException whose cause is
     * exactly CancelledByUserException keeps that type; any other cause, including a subclass,
     * comes out wrapped in RuntimeException. An interrupt cancels the future and is rethrown
     * unchecked.
     */
    private <E> E block(ListenableFuture<E> listenableFuture) {
        try {
            return listenableFuture.get();
        } catch (InterruptedException e) {
            listenableFuture.cancel(mForwardInterrupt);
            throw new InterruptedRuntimeException(e);
        } catch (ExecutionException e) {
            if (e.getCause().getClass() == CancelledByUserException.class) {
                throw new CancelledByUserException(e);
            }
            throw new RuntimeException(e.getCause());
        }
    }

    /////////////////////////////////////------------------------------------ LOW LEVEL STUFF FOLLOWS ---

    List<RFolder> getParents(final String id) {
        // A cache hit returns at once, even when stale, and a stale hit also queues a background
        // refresh. A miss blocks on a metadata call and caches the result. A null parent list from
        // the connection raises InternalError.
        final AuthContext authContext = new AuthContext(mSession, id, AuthContext.Action.PARENTS_OF);
        RParentHolder holder = mParentCache.get(id);
        if (holder != null) {
            if (isOutdated(holder)) {
                //return what we have and let it update in background
                execBackground(authContext, new ConnectionCallable<Void>() {
                    @Override
                    public Void call(ServiceConnection connection) throws Exception {
                        // Several stale reads can queue several refreshes; checking again here
                        // lets every refresh after the first skip the remote call.
                        if (!isOutdated(mParentCache.get(id))) {
                            return null;
                        }
                        List<RFolder> parentsFolder = connection.getParents(id);
                        if (parentsFolder == null) {
                            throw new InternalError(connection + ".getParents delivered null");
                        }
                        RParentHolder rh = new RParentHolder();
                        rh.entry = parentsFolder;
                        rh.timestamp = System.currentTimeMillis();
                        mParentCache.put(id, rh);
                        return null;
                    }
                });
            }
            //must be already executed and filled
            return holder.entry;
        } else {
            holder = new RParentHolder();
            holder.entry = block(execMeta(authContext, new ConnectionCallable<List<RFolder>>() {
                @Override
                public List<RFolder> call(ServiceConnection connection) throws Exception {
                    List<RFolder> parents = connection.getParents(id);
                    if (parents == null) {
                        throw new InternalError(connection + ".getParents delivered null");
                    }
                    return parents;
                }
            }));
            holder.timestamp = System.currentTimeMillis();
            mParentCache.put(id, holder);
            return holder.entry;
        }
    }

    REntry getEntry(final String id) {
        return getEntry(id, false);
    }

    /**
     * A miss or forceCacheMiss blocks on a metadata fetch, while a hit returns the cached entry
     * and queues a background refresh when stale. When the fetched entry is a folder with
     * children, each FILE child is cached too, so later lookups of those files skip the network.
     * Folder children are not cached this way and are fetched on their own first lookup.
     */
    REntry getEntry(final String id, boolean forceCacheMiss) {
        AuthContext authContext = new AuthContext(mSession, id, AuthContext.Action.DETAILS_OF);
        RHolder holder = mCache.get(id);
        if (forceCacheMiss || holder == null) {
            holder = new RHolder();
            holder.entry = block(execMeta(authContext, new ConnectionCallable<REntry>() {
                @Override
                public REntry call(ServiceConnection connection) throws Exception {
                    return connection.getEntry(id);
                }
            }));
            holder.timestamp = System.currentTimeMillis();
            mCache.put(id, holder);

            //cache children
            if (holder.entry.getType() == REntry.EntryType.FOLDER_WITH_CHILDREN) {
                for (REntry item : ((RFolderWithChildren) holder.entry).getChildren()) {
                    if (item.getType() == REntry.EntryType.FILE) {
                        RHolder child = new RHolder();
                        child.entry = item;
                        child.timestamp = System.currentTimeMillis();
                        mCache.put(item.getId(), child);
                    }
                }
            }

            return holder.entry;
        } else {
            //refresh outdated entries in background
            if (isOutdated(holder)) {
                execBackground(authContext, new ConnectionCallable<Void>() {
                    @Override
                    public Void call(ServiceConnection connection) throws Exception {
                        //test again inside exec to reduce load for heavy writing.
                        if (!isOutdated(mCache.get(id))) {
                            return null;
                        }
                        final REntry entry = connection.getEntry(id);
                        RHolder myHolder = new RHolder();
                        myHolder.entry = entry;
                        myHolder.timestamp = System.currentTimeMillis();
                        mCache.put(id, myHolder);
                        //cache children
                        if (entry.getType() == REntry.EntryType.FOLDER_WITH_CHILDREN) {
                            for (REntry item : ((RFolderWithChildren) entry).getChildren()) {
                                if (item.getType() == REntry.EntryType.FILE) {
                                    RHolder child = new RHolder();
                                    child.entry = item;
                                    child.timestamp = System.currentTimeMillis();
                                    mCache.put(item.getId(), child);
                                }
                            }
                        }


                        return null;
                    }
                });
            }

            return holder.entry;
        }
    }

    /**
     * Decided only by whether the connection class implements ServiceConnectionWriteable.
     */
    public boolean isWriteable() {
        return ServiceConnectionWriteable.class.isAssignableFrom(mConnectionClass);
    }

    /**
     * A missing holder counts as stale. Example: fetched at 1000 ms with a 60000 ms lifetime, the
     * entry is still fresh at 61000 ms and stale from 61001 ms on.
     */
    private boolean isOutdated(RHolder holder) {
        if (holder == null) {
            return true;
        }
        return holder.timestamp + mCacheLifetimeMS < System.currentTimeMillis();
    }

    private boolean isOutdated(RParentHolder holder) {
        if (holder == null) {
            return true;
        }
        return holder.timestamp + mCacheLifetimeMS < System.currentTimeMillis();
    }


    /**
     * Throws ClassCastException when the entry for the id is not a folder with children.
     */
    RFolderWithChildren getFolder(final String id) {
        return (RFolderWithChildren) getEntry(id);
    }

    /**
     * Without ensureDownloaded, only the cache path is returned, and it may not exist yet. A
     * missing file blocks on a download through the download pool. An existing file is returned at
     * once, and if its metadata is stale, a background download rechecks the entry and fetches
     * content only when the refreshed entry's cache file is absent.
     */
    File getFile(final RFile entry, boolean ensureDownloaded) {
        File file = mFileStore.getCacheFile(entry);
        if (!ensureDownloaded) {
            return file;
        }
        if (!file.exists()) {
            return block(performAsyncDownload(entry, false));
        }
        if (isOutdated(mCache.get(entry.getId()))) {
            performAsyncDownload(entry, true); //update it in background
        }
        return file;
    }

    /**
     * The thumbnail mapping is asked for remotely on every call and is not cached. When the
     * service gives no thumbnail, the full file is used instead. Staleness is judged on the source
     * file's cache entry, not on the thumbnail itself.
     */
    File getThumbFile(final RFile entry, final int max, boolean ensureDownloaded) {
        AuthContext authContext = new AuthContext(mSession, entry, AuthContext.Action.THUMB_OF);
        RThumb rthumb = block(execMeta(authContext, new ConnectionCallable<RThumb>() {
            @Override
            public RThumb call(ServiceConnection connection) throws Exception {
                return connection.mapThumbnail(entry, max);
            }
        }));
        if (rthumb == null) {
            return getFile(entry, ensureDownloaded);
        }
        File file = mFileStore.getCacheFile(rthumb);

        if (!ensureDownloaded) {
            return file;
        }
        if (!file.exists()) {
            return block(performAsyncDownload(rthumb, false));
        }
        if (isOutdated(mCache.get(entry.getId()))) {
            performAsyncDownload(rthumb, true); //update it in background
        }
        return file;
    }


    /**
     * Blocks until the remote delete finishes. Only the entry's own mCache record is dropped; the
     * parent cache and any cached folder listing are left as they are.
     */
    void delete(final REntry entry) {
        AuthContext authContext = new AuthContext(mSession, entry, AuthContext.Action.DELETE);
        block(execMeta(authContext, new ConnectionCallable<Void>() {
            @Override
            public Void call(ServiceConnection connection) throws Exception {
                ((ServiceConnectionWriteable) connection).delete(entry);
                mCache.remove(entry.getId());
                return null;
            }
        }));
    }

    /**
     * Requests a mapping of size 1 only to see whether one exists, which costs a remote call each
     * time.
     */
    boolean supportsThumb(final RFile file) throws FileSystemException {
        final AuthContext authContext = new AuthContext(mSession, file, AuthContext.Action.DETAILS_OF);
        return block(execMeta(authContext, new ConnectionCallable<RThumb>() {
            @Override
            public RThumb call(ServiceConnection connection) throws Exception {
                return connection.mapThumbnail(file, 1);
            }
        })) != null;
    }

    boolean supportsINotifyFolder() {
        return ServiceConnectionNotifiableFolder.class.isAssignableFrom(mConnectionClass);
    }

    /**
     * Weak references keep the registry from holding callbacks or connections alive. A holder
     * counts as dead once its callback has been collected.
     */
    private class NotifyCallbackHolder {
        WeakReference<NotificationCallback> callback;
        WeakReference<ServiceConnectionNotifiableFolder> connection;

        public NotifyCallbackHolder(NotificationCallback callback, ServiceConnectionNotifiableFolder connection) {
            this.callback = new WeakReference<NotificationCallback>(callback);
            this.connection = new WeakReference<ServiceConnectionNotifiableFolder>(connection);
        }

        boolean isCallback(NotificationCallback cb) {
            return callback.get() == cb;
        }

        boolean isDead() {
            return callback.get() == null;
        }
    }

    /**
     * Borrows a connection, adds the watch while holding the connection's monitor, returns the
     * connection to the pool and records the pair. Holding the registry monitor keeps registration
     * and unregistration from interleaving. If the connection class is not notifiable, the cast
     * fails and, like any other failure, ends as FileSystemException after the connection is
     * destroyed.
     */
    void registerINotifyFolderWeakly(RFolder folder, NotificationCallback callback) throws FileSystemException {
        synchronized (mRegisteredINotifyCallbacks) {
            //we do not need any state fiddle here, however we want to make sure, that no concurrent adaption is possible
            ServiceConnectionNotifiableFolder connection = null;
            try {
                connection = (ServiceConnectionNotifiableFolder) openConnection(new AuthContext(mSession, folder, AuthContext.Action.INOTIFY));
                synchronized (connection) {
                    connection.addWatch(folder, callback);
                }
                //put it back in the cache, it is sufficient to not hold a refernce to it on heap
                returnConnection(connection);
                synchronized (mRegisteredINotifyCallbacks) {
                    mRegisteredINotifyCallbacks.add(new NotifyCallbackHolder(callback, connection));
                }
            } catch (Exception e) {
                destroyConnection(connection);
                throw new FileSystemException(e);
            }
        }
    }

    /**
     * Sorts the given list using the comparator
     */
    List<VirtualDataObject> sort(List<VirtualDataObject> list) {
        // Sorts in place and returns the same list.
        Comparator<VirtualDataObject> comparator = mComparator;
        if (comparator != null) {
            Collections.sort(list, comparator);
        }
        return list;
    }

    /**
     * Walks the whole registry, pruning holders whose callback was collected. Every holder for the
     * given callback is removed, and its watch is also removed if the connection is still
     * reachable. The connection stays wherever it is and is not returned or closed here.
     */
    void unregisterINotifyFolderWeakly(NotificationCallback callback) throws FileSystemException {
        synchronized (mRegisteredINotifyCallbacks) {
            ServiceConnectionNotifiableFolder connection = null;
            try {
                synchronized (mRegisteredINotifyCallbacks) {
                    Iterator<NotifyCallbackHolder> iter = mRegisteredINotifyCallbacks.iterator();
                    while (iter.hasNext()) {
                        NotifyCallbackHolder next = iter.next();
                        if (next.isDead()) {
                            iter.remove();
                            continue;
                        }

                        if (next.isCallback(callback)) {
                            connection = next.connection.get();
                            iter.remove();
                            if (connection != null) {
                                synchronized (connection) {
                                    connection.removeWatch(callback);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                destroyConnection(connection);
                throw new FileSystemException(e);
            }
        }
    }


    /**
     * The entry is either a file or a thumbnail, and for a thumbnail the metadata is looked up
     * under its source file's id. Stale metadata is fetched again, and the thumbnail is rebuilt at
     * its clustered size, falling back to the full file when the service no longer offers a
     * thumbnail. An existing cache file for the resulting model is returned without downloading.
     * Otherwise the stream is copied into a new cache entry.
     */
    ListenableFuture<File> performAsyncDownload(final RFile entry, boolean background) {
        ConnectionCallable<File> callable = new ConnectionCallable<File>() {
            @Override
            public File call(ServiceConnection connection) throws Exception {

                RFile refModel = entry;
                String modelId;
                if (entry.getType() == REntry.EntryType.FILE) {
                    modelId = entry.getId();
                } else {
                    modelId = ((RThumb) entry).getSourceId();
                }

                //todo is there any more efficient method?
                RHolder holder = mCache.get(modelId);
                if (isOutdated(holder)) {
                    holder = new RHolder();
                    try {
                        holder.entry = connection.getEntry(modelId);
                    } catch (ResourceNotFoundException e) {
                        // The source is gone remotely, so the local copy is removed before the
                        // error continues into retry's generic handling.
                        mFileStore.getCacheFile(entry).delete();
                        throw new ResourceNotFoundException(e);
                    }

                    holder.timestamp = System.currentTimeMillis();
                    mCache.put(modelId, holder);
                    if (entry.getType() == REntry.EntryType.FILE) {
                        refModel = (RFile) holder.entry;
                    } else {
                        refModel = RThumb.create((RFile) holder.entry, ((RThumb) entry).getClusteredSize());
                        if (refModel == null) {
                            //seems to support no thumb anymore
                            refModel = (RFile) holder.entry;
                        }
                    }
                }

                if (mFileStore.getCacheFile(refModel).exists()) {
                    return mFileStore.getCacheFile(refModel);
                } else {
                    RFile finalModel = refModel;
                    StupidFileStore.CancellableOutputstream out = mFileStore.writeCache(VFSURI.create(getUID(), finalModel.getId()), finalModel, mFrontend);
                    try {
                        connection.readStream(finalModel, out);
                        File file = mFileStore.getCacheFile(finalModel);

                        // -1 means the total size is unknown and skips the check. Example: 480
                        // bytes transferred out of 500 expected raises InternalError and cancels
                        // the cache write.
                        if (out.getExpectedTotalBytes() != -1 && out.getTransferredBytes() != out.getExpectedTotalBytes()) {
                            throw new InternalError(connection + " caused a contract violation: " + out.getTransferredBytes() + " bytes were transferred but expected " + out.getExpectedTotalBytes());
                        }
                        // Close is reached only after the size check passes; every failure path
                        // calls cancel instead.
                        out.close();
                        return file;
                    } catch (InternalError e) {
                        LoggerFactory.getLogger(getClass()).error("failed to download", e);
                        out.cancel();
                        // InternalError is an Error, so retry's handlers do not catch it and the
                        // future fails directly.
                        throw e;
                    } catch (Exception e) {
                        LoggerFactory.getLogger(getClass()).error("failed to download", e);
                        out.cancel();
                        // AuthException stays unwrapped so that retry re-authenticates and runs
                        // the download again. Any other failure is wrapped and handled through the
                        // frontend's onRetryableError.
                        if (e instanceof AuthException) {
                            throw e;
                        }
                        throw new RuntimeException(e);
                    }
                }
            }
        };

        AuthContext authContext = new AuthContext(mSession, entry, AuthContext.Action.READ);
        // Background refreshes use the background pool. Foreground thumbnails use the 16-thread
        // metadata pool, so they do not queue behind the 2 download threads.
        if (background) {
            return execBackground(authContext, callable);
        } else if (entry.getType() == REntry.EntryType.FILE_THUMB) {
            return execMeta(authContext, callable);
        } else {
            return execDownload(authContext, callable);
        }
    }

    private static class RParentHolder {
        /**
         * Milliseconds at which the parent list was fetched.
         */
        long timestamp;
        List<RFolder> entry = new ArrayList<RFolder>(1);
    }

    private static class RHolder {
        REntry entry;
        /**
         * Milliseconds at which the entry was fetched, compared by isOutdated.
         */
        long timestamp;
    }




    ///////////////////////////////////// ---------------------------------- ABSTRACTIONS FOLLOWS ---

    public void invalidate() {
        // Drops only the metadata caches. Downloaded files stay on disk, and the next lookups
        // block on the service.
        mCache.clear();
        mParentCache.clear();
        LoggerFactory.getLogger(getClass()).warn("forced invalidate");
    }


    public SyncMode getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(SyncMode mode) {
        syncMode = mode;
    }

    @Override
    public <E> E getAbstraction(Class<E> aClass) throws UnkownAbstractionException, FileSystemException {
        if (!hasAbstraction(aClass)) {
            throw new UnkownAbstractionException(this, aClass);
        }
        return (E) this;


    }

    @Override
    public <E> boolean hasAbstraction(Class<E> aClass) {
        if (aClass == AbstractionAuthentication.class) {
            return true;
        } else if (aClass == OperationClearCache.class) {
            return true;
        } else if (aClass == AbstractionSortable.class) {
            return true;
        }
        return false;
    }


    @Override
    public boolean wasAuthenticated() throws FileSystemException {
        return mSuccessfullyAuthenticated;
    }

    @Override
    public boolean logout() throws FileSystemException {
        invalidate();

        synchronized (mPooledConnections) {
            mSuccessfullyAuthenticated = false;
            synchronized (mRegisteredINotifyCallbacks) {
                for (ServiceConnection connection : new ArrayList<ServiceConnection>(mPooledConnections)) {
                    destroyConnection(connection);
                }
                for (NotifyCallbackHolder next : mRegisteredINotifyCallbacks) {
                    destroyConnection(next.connection.get());
                }
                mPooledConnections.clear();
                mRegisteredINotifyCallbacks.clear();
                new File(mBaseDir, getUID() + ".session").delete();
                mSession = null;
            }
        }
        return true;
    }

    @Override
    synchronized public void clearCache() {
        mFileStore.clear();
    }

    /**
     * Takes effect on the next sort call.
     */
    public void setComparator(Comparator<VirtualDataObject> comparator) {
        mComparator = comparator;
    }

    @Override
    public void syncToRemote() {

    }

    public void setCacheSize(long l) {

    }


}
