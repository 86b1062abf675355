/*
 * Maps a directory onto a data source: toFile and toPath turn a relative Path into a File below
 * mRoot and back, and toDTO turns a File into the entry that the four supported query shapes
 * return. execute gives each call a new Transaction whose methods act on the file system at once,
 * with nothing to commit or roll back. For IsolationLevel.Best it first takes the instance lock
 * and a FileLockManager lock on each transaction root, and frees them all when the function
 * returns. Transaction roots are added through addRoot and are shared by every later transaction
 * of the instance.
 */
package std.datasource.implementations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import std.ExceptionalFunction;
import std.Function;
import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.VFS;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSIdWrite;
import std.datasource.abstractions.ds.DSPathDelete;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathMirroredLocalFileSystem;
import std.datasource.abstractions.ds.DSPathMkDir;
import std.datasource.abstractions.ds.DSPathMove;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSPathTransactionRoot;
import std.datasource.abstractions.ds.DSPathWrite;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;
import std.datasource.implementations.flt.FLTManager;
import std.datasource.implementations.flt.FileLockManager;

/**
 * A data source of the files below a local directory; an entry's path is its path relative to
 * that directory. Writes go to a temporary file that replaces the target when the writer is
 * done. Isolation Best runs transactions of this instance one after another and locks the
 * registered transaction roots (DSPathTransactionRoot) against other processes.
 */
public class VFSUnix extends VFS {

    /**
     * Gives the entries shown as children of the root, instead of the root directory's own.
     */
    public interface ProviderLocalChildren {
        /**
         * Called again for every entry toDTO builds and for each listing of the root, so its
         * result should be cheap and stable; toDTO matches its files with List.contains, which
         * uses File.equals and so compares path names, not the files they reach.
         */
        List<File> getRootChildren();
    }

    /**
     * The data source id put into every Id and DTO this instance builds.
     */
    private final String mId;
    /**
     * The base directory; toFile joins each path below it and toPath cuts its path off a file's
     * absolute path.
     */
    private final File mRoot;
    /**
     * Null when the root's children are simply the root directory's own listing.
     */
    private final ProviderLocalChildren mRootChildren;
    /**
     * Absolute file-system paths registered by addRoot, without duplicates; copy-on-write lets
     * execute iterate them while another transaction adds one.
     */
    private final CopyOnWriteArrayList<Path> mTransactionRoots = new CopyOnWriteArrayList<>();
    /**
     * Held for a whole Best transaction, so Best transactions of this instance run one at a time;
     * transactions of other levels never take it and can run beside them.
     */
    private final ReentrantLock mSerializable = new ReentrantLock();
    /**
     * Mirrors what the code here serves: the four query shapes of withEntries, the interfaces
     * Transaction implements and the projections toDTO can fill; DTBlobSize and DTRevision are set
     * only for regular files, and the parent projections are absent for the root.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Best))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdWrite.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathWrite.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathDelete.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMove.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMkDir.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdMirroredLocalFileSystem.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathMirroredLocalFileSystem.class))
            .addAbstraction(Capabilities.Cap.guaranteed(DSPathTransactionRoot.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
            .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
            .addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLocalFile.class))
            .create();

    /**
     * The device's whole file system, as VFS.ID_DEFAULT.
     */
    public VFSUnix() {
        // The root is built from the separator alone, and with no provider the root lists its own
        // directory.
        this(ID_DEFAULT, new File(File.separator), null);
    }

    /**
     * The device's file system whose root shows the provider's directories.
     */
    public VFSUnix(ProviderLocalChildren rootChildren) {
        // Same root as the no-argument constructor, but children of the root and their parent
        // links come from the provider.
        this(ID_DEFAULT, new File(File.separator), rootChildren);
    }

    /**
     * The files below the given directory, under the given data source id.
     */
    public VFSUnix(String id, File root) {
        // With no provider the root's children are the directory's own entries.
        this(id, root, null);
    }

    private VFSUnix(String id, File root, ProviderLocalChildren rootChildren) {
        mId = id;
        mRoot = root;
        mRootChildren = rootChildren;
    }

    /**
     * The id of a file for a VFSUnix of the whole file system with the given id.
     */
    public static Id createFromFile(String dataSourceId, File file) {
        // The file's path is used whole, with nothing cut off as toPath does, so the id fits only
        // an instance rooted at the file-system root, such as those the constructors without an id
        // create.
        return Id.create(dataSourceId, Path.fromFile(file));
    }

    @Override
    public String getId() {
        return mId;
    }

    public File getRoot() {
        return mRoot;
    }

    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    public File toFile(Path path) {
        // The root path maps to mRoot itself; any other path has its segments joined with the
        // platform separator below mRoot, so with root /sdcard the path a/b becomes /sdcard/a/b.
        return path.isRoot() ? mRoot : new File(mRoot, path.join(File.separator));
    }

    public Path toPath(File file) {
        String root = mRoot.getAbsolutePath();
        String abs = file.getAbsolutePath();
        // A trailing separator is dropped so the cut keeps the leading separator of the remainder:
        // root "/" becomes "" and the file /a/b gives "/a/b"; root /sdcard and file /sdcard/x give
        // "/x".
        if (root.endsWith(File.separator)) {
            root = root.substring(0, root.length() - 1);
        }
        // The cut goes by length alone, without comparing the prefix, so the file must lie below
        // mRoot; Path.parse is expected to succeed on the remainder.
        return Path.parse(abs.substring(root.length())).get();
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // Below Best no lock is taken and the function runs directly on a fresh Transaction.
        if (isolationLevel != IsolationLevel.Best) {
            return function.apply(new Transaction());
        }
        // Taken before the file locks so only one thread of this instance competes for the root
        // locks at a time.
        mSerializable.lock();
        // Holds just the locks acquired so far, so the finally block releases exactly those, also
        // when a later root fails to lock.
        List<FileLockManager> locks = new ArrayList<>();
        try {
            for (Path root : mTransactionRoots) {
                // The manager gets the whole root list to check this root against the others;
                // nested roots end in RootNotUniqueException, caught below.
                FileLockManager lock = new FileLockManager(root, mTransactionRoots);
                Result<Boolean, DSErr> locked = lock.lockRootDir();
                if (locked.hasErr()) {
                    // Returning here still runs the finally block, which frees the roots locked
                    // before this one.
                    return Result.err(locked.getErr());
                }
                locks.add(lock);
            }
            // The function runs while the instance lock and every root lock are held.
            return function.apply(new Transaction());
        } catch (FLTManager.RootNotUniqueException e) {
            return Result.err(new DSErr(DSErr.DSErrType.UnsupportedIsolationLevel, "nested transaction roots", e));
        } finally {
            // Released in the order they were taken; a failed release does not stop the others.
            for (FileLockManager lock : locks) {
                try {
                    lock.releaseRootDir();
                } catch (IOException e) {
                    // the lock goes with its channel at the latest
                }
            }
            // The instance lock goes last, after all root locks are freed, so the next Best
            // transaction finds them released.
            mSerializable.unlock();
        }
    }

    /**
     * Every entry carries id, path, display name, last-modified time and the File itself; the
     * remaining projections depend on where the file sits and whether it is a directory.
     */
    DTO toDTO(File file) {
        Path path = toPath(file);
        DTOBuilder b = DTOBuilder.define(mId)
                .put(DTId.class, new DTId(Id.create(mId, path)))
                .put(DTPath.class, new DTPath(path))
                .put(DTDisplayName.class, new DTDisplayName(file.getName()))
                .put(DTLastMod.class, new DTLastMod(file.lastModified()))
                .put(DTLocalFile.class, new DTLocalFile(file));
        // the entries shown as the root's children have the root as their parent
        Optional<Path> parent = mRootChildren != null && file.isDirectory() && mRootChildren.getRootChildren().contains(file)
                ? Optional.some(Path.getRoot()) : path.getParent();
        // The root's path has no parent, so its entry has neither parent projection.
        if (parent.isPresent()) {
            b.put(DTParentPath.class, new DTParentPath(parent.get()));
            b.put(DTParentId.class, new DTParentId(Id.create(mId, parent.get())));
        }
        // Directories carry neither size nor revision.
        if (file.isDirectory()) {
            b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));
        } else {
            b.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular));
            b.put(DTBlobSize.class, new DTBlobSize(file.length()));
            // The revision changes when either the time or the size changes: a last-modified time
            // of 5000 and a length of 42 give "5000-42".
            b.put(DTRevision.class, new DTRevision(file.lastModified() + "-" + file.length()));
        }
        return b.create();
    }

    /**
     * A missing file yields an empty iterator, not an error, so a query by id or path for an
     * absent entry succeeds with no results.
     */
    private Result<Iterator<DTO>, DSErr> single(Path path) {
        File f = toFile(path);
        List<DTO> res = new ArrayList<>(1);
        if (f.exists()) {
            res.add(toDTO(f));
        }
        return Result.ok(DS.iteratorFrom(res));
    }

    private Result<Iterator<DTO>, DSErr> children(Path path) {
        File dir = toFile(path);
        File[] files;
        // The provider replaces the listing only for the root; below it each directory lists its
        // own files.
        if (path.isRoot() && mRootChildren != null) {
            files = mRootChildren.getRootChildren().toArray(new File[0]);
        } else {
            files = dir.listFiles();
        }
        // listFiles gives null when the path is no directory or cannot be read, and both become
        // ResourceNotFound.
        if (files == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a directory: " + dir));
        }
        // Files sort by path name, so entries come in the same order on each listing, provider
        // lists included.
        Arrays.sort(files);
        List<DTO> res = new ArrayList<>(files.length);
        for (File f : files) {
            res.add(toDTO(f));
        }
        return Result.ok(DS.iteratorFrom(res));
    }

    /**
     * The abstractions of a VFSUnix; each call works on the file system directly.
     */
    private final class Transaction implements DataSourceTransaction, DSQuery, DSIdRead, DSPathRead, DSIdWrite, DSPathWrite,
            DSPathDelete, DSPathMkDir, DSPathMove, DSPathId, DSIdMirroredLocalFileSystem, DSPathMirroredLocalFileSystem, DSPathTransactionRoot {

        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType) {
            // Any interface this class implements is handed out as this object, e.g.
            // DSPathRead.class; DataSourceTransaction itself is refused.
            if (abstractionType.isInstance(this) && abstractionType != DataSourceTransaction.class) {
                return Result.ok(abstractionType.cast(this));
            }
            return Result.err(DSErr.invalidAbstraction(abstractionType));
        }

        @Override
        public Result<Capabilities, DSErr> getCapabilities() {
            return Result.ok(mCapabilities);
        }

        @Override
        public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> func) {
            Result<Iterator<DTO>, DSErr> it;
            // All four query shapes are tried and the first present, in the order below, wins; id
            // queries use only the path inside the Id.
            Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> byParentId = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            Optional<QueryByFilterPath.QueryByFilterPathAccess> byPath = Queries.getMaster(QueryByFilterPath.class).apply(query);
            Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> byParentPath = Queries.getMaster(QueryByFilterPathChildren.class).apply(query);
            if (byId.isPresent()) {
                it = single(byId.get().getId().toPath());
            } else if (byParentId.isPresent()) {
                it = children(byParentId.get().getParentId().toPath());
            } else if (byPath.isPresent()) {
                it = single(byPath.get().getPath());
            } else if (byParentPath.isPresent()) {
                it = children(byParentPath.get().getParentPath());
            } else {
                return Result.err(DSErr.invalidQuery(query));
            }
            // func runs only on an ok iterator; a lookup error passes through unchanged.
            return it.ifOk(func);
        }

        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
            // An Id is read through its path, as with the other Id methods here.
            return read(id.toPath(), func);
        }

        @Override
        public <Res> Result<Res, DSErr> read(Path path, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
            File f = toFile(path);
            // Checked first so a directory gives ResourceNotFound rather than an IOException from
            // opening it.
            if (f.isDirectory()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "a directory has no content: " + f));
            }
            // The stream is closed as soon as func returns, so func must finish with it inside the
            // call.
            try (InputStream in = new FileInputStream(f)) {
                return func.apply(in);
            } catch (IOException e) {
                // Failures to open and IOExceptions thrown by func both end here, mapped by
                // DS.mapDSErr.
                return Result.err(DS.mapDSErr(e, "cannot read " + f));
            }
        }

        @Override
        public <Res> Result<Res, DSErr> write(Id id, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func) {
            return write(id.toPath(), func);
        }

        /**
         * The content appears at the path only if the function succeeds.
         */
        @Override
        public <Res> Result<Res, DSErr> write(Path path, ExceptionalFunction<Result<Res, DSErr>, OutputStream, IOException> func) {
            File f = toFile(path);
            File dir = f.getParentFile();
            // a writer beside this one may make the folder at the same time
            if (dir != null && !dir.mkdirs() && !dir.isDirectory()) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + dir));
            }
            // each writer its own temporary file: two writers of the same file must not share one
            File tmp = new File(dir, "." + f.getName() + "." + Thread.currentThread().getId() + ".tmp");
            // For report.txt written on thread 12 the temporary file is .report.txt.12.tmp in the
            // same directory, so the final rename stays within one directory.
            Result<Res, DSErr> res;
            // The target is untouched until the stream is closed and func has succeeded.
            try (OutputStream out = new FileOutputStream(tmp)) {
                res = func.apply(out);
            } catch (IOException e) {
                // The partial temporary file is removed so a failed write leaves nothing beside
                // the target.
                tmp.delete();
                return Result.err(DS.mapDSErr(e, "cannot write " + f));
            }
            // An error returned by func also discards the temporary file and leaves the target as
            // it was.
            if (res.hasErr()) {
                tmp.delete();
                return res;
            }
            // renameTo can fail when the target exists on some platforms; the target is then
            // deleted and the rename tried again, so between the two steps the target is briefly
            // absent.
            if (!tmp.renameTo(f)) {
                f.delete();
                if (!tmp.renameTo(f)) {
                    // If the second rename fails too, the temporary file is removed and the error
                    // returned.
                    tmp.delete();
                    return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot replace " + f));
                }
            }
            return res;
        }

        @Override
        public Result<None, DSErr> delete(Path path) {
            // A directory goes with all its contents; a missing path is ResourceNotFound rather
            // than success.
            File f = toFile(path);
            if (!f.exists()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file " + f));
            }
            return deleteRecursive(f) ? Result.<None, DSErr>none() : Result.<None, DSErr>err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot delete " + f));
        }

        private boolean deleteRecursive(File f) {
            // A symbolic link is deleted as a link, without listing what it points to, so the
            // target's contents survive; listFiles is null for regular files, which are simply
            // deleted.
            File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
            if (children != null) {
                for (File c : children) {
                    // The first failure stops the walk, leaving the rest of the tree in place.
                    if (!deleteRecursive(c)) {
                        return false;
                    }
                }
            }
            return f.delete();
        }

        @Override
        public Result<None, DSErr> mkdir(Path path) {
            File f = toFile(path);
            // Parents are created as needed and an existing directory counts as success, so mkdir
            // can be repeated.
            if (f.mkdirs() || f.isDirectory()) {
                return Result.none();
            }
            return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + f));
        }

        @Override
        public Result<None, DSErr> move(Path from, Path to) {
            File src = toFile(from);
            File dst = toFile(to);
            if (!src.exists()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file " + src));
            }
            // The destination's parents are created first; a failure there shows up as a failed
            // rename below.
            File dir = dst.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // The move is a single renameTo with no copy, so a move it cannot do, for example
            // across file systems, ends as PermissionDenied.
            if (!src.renameTo(dst)) {
                return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot move " + src + " to " + dst));
            }
            return Result.none();
        }

        @Override
        public Result<Id, DSErr> resolve(Path path) {
            // An Id is only the data source id and the path, so resolving checks existence and
            // nothing else.
            if (!toFile(path).exists()) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no such file " + toFile(path)));
            }
            return Result.ok(Id.create(mId, path));
        }

        @Override
        public Result<File, DSErr> getLocalFile(Id id) {
            // No existence check: the File may name something not yet there, e.g. for a later
            // write.
            return Result.ok(toFile(id.toPath()));
        }

        @Override
        public Result<File, DSErr> getLocalFile(Path p) {
            return Result.ok(toFile(p));
        }

        /**
         * The root (a path of this data source) becomes a transaction root; its lock and log files
         * are created.
         */
        @Override
        public Result<None, DSErr> addRoot(Path root) {
            // The root is turned into its absolute file-system path, the form execute passes to
            // FileLockManager.
            Path abs = Path.fromFile(toFile(root));
            Result<Boolean, DSErr> created = FLTManager.createAndOrCheckWdyFiles(abs);
            // On error the root is not registered, so later Best transactions do not lock it.
            if (created.hasErr()) {
                return Result.err(created.getErr());
            }
            // Registration lasts for the instance and applies to Best transactions started later;
            // a running one took its locks before its function ran.
            mTransactionRoots.addIfAbsent(abs);
            return Result.none();
        }
    }
}
