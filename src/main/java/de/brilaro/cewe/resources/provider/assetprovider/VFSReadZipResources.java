/*
 * Serves a folder of zip archives as a read-only data source. Its tree comes from an index.json
 * array whose entries each give a virtual "path" and the "id" of the zip file under the root that
 * holds that path's contents. The constructor loads the index once. Lookups then resolve a
 * slash-separated path either to a directory implied by some index path or to an entry inside the
 * first matching archive. Work runs through execute, which hands callers one shared transaction.
 * Its query, read-by-path and read-by-id views all funnel into getZipEntryDescriptor and
 * listZipEntryChildren and turn results into DTOs through ZipEntryAdapter.
 */
package de.brilaro.cewe.resources.provider.assetprovider;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.LoggerFactory;

import std.ExceptionalFunction;
import std.Function;
import std.Lang;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSPathId;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;
import std.datasource.cts.queries.QueryByFilterPath;
import std.datasource.cts.queries.QueryByFilterPathChildren;

/**
 * Data source named "assets" that serves the index's virtual tree. The index and capabilities are
 * private and assigned only in the constructor, so lookups read fixed state.
 */
public class VFSReadZipResources implements DataSource {

    /**
     * This class must be instantiated with the path, where the zip folder where located.
     * <p/>
     * The root must also contain the file "index.json", which describes all assets.
     */

    private final String SEPERATOR = "/";
    /**
     * One transaction object serves every execute call; it keeps no per-call state, so a single
     * instance can be shared.
     */
    private final NoneVFSTransaction mNoneTransaction = new NoneVFSTransaction(this);

    // root folder including zip files
    private final File mZipRoot;
    /**
     * Stays null when the root has no index.json, and the query view then returns that null inside
     * an ok result.
     */
    private Capabilities mCapabilities;
    /**
     * Starts empty so that lookups still work without an index: getZipEntryDescriptor then finds
     * only "/" and listZipEntryChildren returns nothing.
     */
    private JSONArray mIndex = new JSONArray();

    /**
     * @param zipRoot : Folder where index.json and the zip files can be found
     *                The path must be local, not in a zipFile.
     */
    public VFSReadZipResources(final File zipRoot) {

        mZipRoot = zipRoot;
        // Fails fast with an unchecked exception for a missing path or a plain file, since every
        // later lookup resolves zip ids relative to this folder.
        if (!mZipRoot.isDirectory()) {
            throw new RuntimeException("zipRoot has to be a directory");
        }

        // The index must sit directly in the root folder, beside the zip files its "id" values
        // name.
        final File indexFile = new File(mZipRoot, "index.json");
        // Without index.json the constructor returns before building capabilities or reading the
        // index, so mCapabilities stays null and the index stays empty: only the root is found.
        if (!indexFile.exists()) {
            LoggerFactory.getLogger(VFSReadZipResources.class).debug("running VFS withouth index file");
            return;
        }
        // Declares the four filter queries answered in withEntries and the single None isolation
        // level accepted by execute. It also lists the three abstractions returned by
        // getAbstraction and the fields ZipEntryAdapter puts on each DTO.
        mCapabilities = Capabilities.CapabilitiesBuilder.declare()
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPath.class)))
                .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterPathChildren.class)))
                .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.None))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathRead.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSPathId.class))
                .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
                .addProjection(Capabilities.Cap.guaranteed(DTId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
                .addProjection(Capabilities.Cap.guaranteed(DTPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTParentPath.class))
                .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
                .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
                .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
                .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class)).create();
        try {
            final FileInputStream in = new FileInputStream(indexFile);
            try {
                // Decodes as UTF-8 explicitly so the parse does not depend on the platform default
                // charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // Lines are rejoined with the platform separator; line breaks between JSON tokens
                // are whitespace and do not change the parsed array.
                final String newLine = System.getProperty("line.separator");
                final StringBuilder out = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    out.append(line);
                    out.append(newLine);
                }
                // The whole file must be one JSON array; each element is read later with
                // getString("path") and getString("id").
                mIndex = new JSONArray(out.toString());
            } finally {
                // Closing the file stream in finally releases the handle even if reading or
                // parsing throws.
                in.close();
            }
        } catch (IOException e) {
            // An unreadable index becomes an unchecked exception, so no source is constructed over
            // a broken index.
            throw new RuntimeException("failed to parse index.json", e);
        }

    }

    @Override
    public String getId() {
        // This id is also the first argument of every Id built in ZipEntryAdapter, so all ids and
        // parent ids from this source carry it.
        return "assets";
    }

    private Capabilities getCapabilities() {
        return mCapabilities;
    }

    @Override
    public <T> std.Result<T, DSErr> execute(final IsolationLevel level, std.Function<std.Result<T, DSErr>, DataSourceTransaction> tx) {
        // Any other isolation level is refused before the callback runs, so tx is not applied in
        // that case.
        if (level != IsolationLevel.None) {
            return Result.err(new DSErr(DSErr.DSErrType.UnsupportedIsolationLevel, "level is " + level));
        }

        // The callback's result is returned unchanged; nothing is committed or rolled back around
        // it.
        return tx.apply(mNoneTransaction);
    }

    /**
     * Resolves one virtual path to a descriptor by scanning the index in order. The result names
     * the zip file to open, the full path, a name, and whether the path is a directory. For files
     * the name must be the entry name inside the archive, because the read views pass it to
     * ZipFile.getEntry.
     */
    private Result<ZipEntryDescriptor, DSErr> getZipEntryDescriptor(final String path) {

        // The root is matched literally and points at the root folder itself with an empty name.
        // It is reported as a directory even when the index is empty.
        if (path.equals(SEPERATOR)) {

            return Result.ok(ZipEntryDescriptor.of(mZipRoot, SEPERATOR, "", true));
        }
        boolean isDir = false;
        // Entries are tried in file order and the first hit returns. When two index paths overlap,
        // the earlier one decides which archive serves the path.
        for (int i = 0; i < mIndex.length(); i++) {

            final JSONObject currentJSONObject = mIndex.getJSONObject(i);
            final String currentPath = currentJSONObject.getString("path");
            // This is a prefix match on whole segments. The first index entry whose path
            // starts with the requested path wins. The path counts as a directory when it is no
            // longer than that entry's path. With index path "/a/b", both "/a" and "/a/b" become
            // directories, named "a" and "b".
            if (currentPath.equals(path) || currentPath.startsWith(path + SEPERATOR)) {

                // The "id" is a file name resolved against the root folder, not a path inside an
                // archive.
                final File currentZipFile = new File(mZipRoot, currentJSONObject.getString("id"));
                final String[] splits = path.split(SEPERATOR);
                // Splitting "/a/b" on the separator gives "", "a", "b", so the last element is the
                // name; a path with no separator yields an empty name.
                final String displayName = splits.length > 1 ? splits[splits.length - 1] : "";
                // Given the match condition above, path is never longer than currentPath here, so
                // this branch always reports a directory.
                if (path.length() <= currentPath.length()) {
                    isDir = true;
                }
                return Result.ok(ZipEntryDescriptor.of(currentZipFile, path, displayName, isDir));
            } else if (path.contains(currentPath)) {
                final File currentZipFile = new File(mZipRoot, currentJSONObject.getString("id"));
                final String[] splits = path.split(SEPERATOR);
                final String[] zipPathSplits = currentPath.split(SEPERATOR);
                boolean validPath = true;
                // Only positions present in both arrays are compared: for "/a/b/img/x.png" against
                // "/a/b" the segments "", "a" and "b" must match, and the rest are not checked.
                for (int j = 0; j < splits.length; j++) {
                    if (j < zipPathSplits.length) {
                        validPath = splits[j].equals(zipPathSplits[j]);
                        if (!validPath) {
                            break;
                        }
                    }
                }
                // On a segment mismatch the scan goes on with the next index entry instead of
                // failing.
                if (validPath) {
                    // Cutting off the index path and the following separator gives the entry name
                    // inside the archive: "/a/b/img/x.png" under "/a/b" gives "img/x.png".
                    final String displayName = path.substring(currentPath.length() + 1);
                    return Result.ok(ZipEntryDescriptor.of(currentZipFile, path, displayName, false));
                }
            }
        }
        // Reached when no index entry matches, which includes every non-root path when no index
        // was loaded.
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));

    }

    /**
     * Collects the direct children of a virtual path across all index entries; an empty list makes
     * the query view report ResourceNotFound. It merges two kinds of children: the entries of an
     * archive mounted exactly at the path, and the next segment of any index path that passes
     * through it.
     */
    private List<ZipEntryDescriptor> listZipEntryChildren(final String path) {

        final List<ZipEntryDescriptor> children = new ArrayList<ZipEntryDescriptor>();

        for (int i = 0; i < mIndex.length(); i++) {
            final JSONObject currentJSONObject = mIndex.getJSONObject(i);
            final String currentPath = currentJSONObject.getString("path");
            final File zipFile = new File(mZipRoot, currentJSONObject.getString("id"));

            // Every entry of the archive is added, not just the top level, with its full name as
            // both name and path suffix: "img/x.png" under "/a/b" becomes child "/a/b/img/x.png".
            if (path.equals(currentPath)) {
                //is direct zip path : add zipentries as qualifiedNames
                try {
                    final ZipFile fileSystem = new ZipFile(zipFile);
                    try {
                        for (Enumeration<? extends ZipEntry> entries = fileSystem.entries(); entries.hasMoreElements(); ) {
                            final ZipEntry ze = entries.nextElement();
                            children.add(ZipEntryDescriptor.of(zipFile, currentPath + "/" + ze.getName(), ze.getName(), ze.isDirectory()));
                        }
                    } finally {
                        fileSystem.close();
                    }
                } catch (IOException e) {
                    // An unreadable archive is logged and skipped, so the other index entries
                    // still contribute children.
                    Lang.print("failed to parse zipfile" + zipFile.getPath(), e);
                }
            }

            // Dropping the first character assumes each index path starts with "/": "/a/b/c"
            // splits into "a", "b", "c".
            final String[] splits = currentPath.substring(1).split(SEPERATOR);
            // At the root only the first segment of each index path is listed, always as a
            // directory. Index paths "/a/x" and "/a/y" yield "/a" once because of the contains
            // check.
            if (path.equals(SEPERATOR)) {
                // The descriptor records the archive of the index entry that produced it, though
                // directories compare equal regardless of archive.
                final ZipEntryDescriptor item = ZipEntryDescriptor.of(zipFile, SEPERATOR + splits[0], splits[0], true);
                if (!children.contains(item)) children.add(item);
            } else {
                // Starts from the requested path so that appending one segment gives the child's
                // full path.
                final StringBuilder qualifiedName = new StringBuilder(path);
                final StringBuilder indexPrefix = new StringBuilder();
                // Turns true only on the step where the prefix equals the requested path. A
                // requested path that is not a whole-segment prefix of this index path therefore
                // adds nothing.
                boolean isSubPath = false;
                for (String split : splits) {
                    indexPrefix.append(SEPERATOR).append(split);
                    // The index path prefix built so far is compared with the requested path. The
                    // segment after a match becomes one child, one level deep. Path "/a" with index
                    // path "/a/b/c" gives "/a/b", which is a directory because 4 <= 6 characters.
                    if (indexPrefix.toString().equals(path)) {
                        isSubPath = true;
                    } else if (isSubPath) {
                        qualifiedName.append(SEPERATOR).append(split);
                        final String childQualifiedName = qualifiedName.toString();
                        final ZipEntryDescriptor item = ZipEntryDescriptor.of(zipFile, childQualifiedName, split, childQualifiedName.length() <= currentPath.length());
                        // do not add existing items or entries (files and folders) contained in the direct path !
                        if (!children.contains(item)) children.add(item);
                        // Resetting here keeps deeper segments from being added.
                        isSubPath = false;
                    }
                }

            }
        }
        // Order follows the index, with each mounted archive's entries in the order
        // ZipFile.entries yields them.
        return children;
    }

    /**
     * Adapts the descriptor iterator to DTOs; only getCurrent converts, through asDTO, so each
     * descriptor becomes a DTO when it is read. Size hints, moves and errors pass through
     * unchanged.
     */
    private Iterator<DTO> wrap(final Iterator<ZipEntryDescriptor> src) {
        return new Iterator<DTO>() {
            @Override
            public Result<Long, DSErr> getSizeHint() {
                return src.getSizeHint();
            }

            @Override
            public Result<DTO, DSErr> getCurrent() {
                return asDTO(src.getCurrent());
            }

            @Override
            public Result<Long, DSErr> move(long offset) {
                return src.move(offset);
            }

            @Override
            public Result<Iterator<DTO>, DSErr> revalidate() {
                // A revalidated source iterator is wrapped again so callers keep receiving DTOs;
                // its error is forwarded as is.
                Result<Iterator<ZipEntryDescriptor>, DSErr> r = src.revalidate();
                if (r.hasErr()) {
                    return Result.err(r.getErr());
                }

                return Result.ok(wrap(r.get()));
            }
        };
    }

    /**
     * Maps an ok descriptor to its DTO and passes an error through with its original DSErr.
     */
    private Result<DTO, DSErr> asDTO(final Result<ZipEntryDescriptor, DSErr> result) {
        return result.matchR(new std.Function<std.Result<DTO, DSErr>, ZipEntryDescriptor>() {
            @Override
            public std.Result<DTO, DSErr> apply(ZipEntryDescriptor input) {
                return Result.ok(new ZipEntryAdapter(input).getDTO());
            }
        }, new Function<Result<DTO, DSErr>, DSErr>() {
            @Override
            public Result<DTO, DSErr> apply(DSErr input) {
                return Result.err(input);
            }
        });
    }

    /**
     * Value for one node of the virtual tree: the archive that backs it, its full virtual path,
     * the name given to of, and whether it is a directory. The read views use that name as the
     * entry name inside the archive for non-directories.
     */
    static class ZipEntryDescriptor {
        private File zipFile;
        private String path;
        private String entryName;
        private boolean isDirectory;

        private ZipEntryDescriptor(File zipFile, String path, String entryName, boolean isDirectory) {
            this.zipFile = zipFile;
            this.path = path;
            this.entryName = entryName;
            this.isDirectory = isDirectory;
        }

        private static ZipEntryDescriptor of(File zipFile, String path, String entryName, boolean isDirectory) {
            return new ZipEntryDescriptor(zipFile, path, entryName, isDirectory);
        }


        /**
         * Equality drives the duplicate checks in listZipEntryChildren.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ZipEntryDescriptor)) return false;

            ZipEntryDescriptor that = (ZipEntryDescriptor) o;

            if (isDirectory != that.isDirectory) return false;
            // For directories the archive is ignored, so one directory reached through index
            // entries backed by different zip files counts as one child; regular entries also need
            // the same archive.
            if (!isDirectory && (zipFile != null ? !zipFile.equals(that.zipFile) : that.zipFile != null)) return false;
            if (path != null ? !path.equals(that.path) : that.path != null) return false;
            return !(entryName != null ? !entryName.equals(that.entryName) : that.entryName != null);

        }

        @Override
        public int hashCode() {
            int result = zipFile != null ? zipFile.hashCode() : 0;
            result = 31 * result + (path != null ? path.hashCode() : 0);
            result = 31 * result + (entryName != null ? entryName.hashCode() : 0);
            result = 31 * result + (isDirectory ? 1 : 0);
            return result;
        }
    }

    /**
     * Builds the DTO once in its constructor from a descriptor; getDTO returns that same instance
     * each time.
     */
    private class ZipEntryAdapter {

        private final DTO mDTO;

        /**
         * @param descriptor : zip file with entry
         */
        public ZipEntryAdapter(final ZipEntryDescriptor descriptor) {
            final String path = descriptor.path;
            // The virtual path string is converted through java.io.File to the library's Path
            // type, which supplies the name, parent and id below.
            final Path thisJavaPath = Path.fromFile(new File(path));

            DTOBuilder dtoBuilder = DTO.define(thisJavaPath.getName());
            dtoBuilder.put(DTPath.class, new DTPath(thisJavaPath));
            // Parent fields are set only when the path has a parent, so some DTOs lack them.
            if (thisJavaPath.getParent().isPresent()) {
                dtoBuilder.put(DTParentPath.class, new DTParentPath(thisJavaPath.getParent().get()));
                dtoBuilder.put(DTParentId.class, new DTParentId(Id.create(getId(), thisJavaPath.getParent().get())));
            }

            // The descriptor's name becomes the display name, so files listed from an archive show
            // their full entry name, such as "img/x.png".
            dtoBuilder.put(DTDisplayName.class, new DTDisplayName(descriptor.entryName));
            dtoBuilder.put(DTEntryType.class, descriptor.isDirectory ? new DTEntryType(DTEntryType.EntryType.Directory) : new DTEntryType(DTEntryType.EntryType.Regular));
            // The modification time comes from the backing zip file, or from the root folder
            // itself for "/".
            dtoBuilder.put(DTLastMod.class, new DTLastMod(descriptor.zipFile.lastModified()));
            // Ids pair the source id "assets" with the full virtual path. The id query and
            // DSIdRead turn them back into a path with toPath and join.
            dtoBuilder.put(DTId.class, new DTId(Id.create(getId(), thisJavaPath)));
            // the revision is a hash of the root folder's modification time and size
            dtoBuilder.put(DTRevision.class, new DTRevision(Long.toHexString(
                            (mZipRoot.lastModified() ^ (mZipRoot.lastModified() >>> 32)) * 31 +
                                    (mZipRoot.length() ^ (mZipRoot.length() >>> 32))
                    )
            ));

            // The revision above depends only on the root folder, so every entry shares it: with a
            // root modification time of 2 and a length of 5 it is 2 * 31 + 5 = 67, written as
            // "43".
            mDTO = dtoBuilder.create();
        }

        DTO getDTO() {
            return mDTO;
        }
    }

    /**
     * Transaction for isolation level None. Its views keep no state between calls, and each read
     * opens and closes its archive within the call.
     */
    private class NoneVFSTransaction implements DataSourceTransaction {

        /**
         * Reference to the owning source, used to fetch the capabilities.
         */
        private VFSReadZipResources mVfs;

        NoneVFSTransaction(final VFSReadZipResources vfs) {
            mVfs = vfs;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> Result<T, DSErr> getAbstraction(final Class<T> abstractionType) {
            // Abstractions are matched by exact class identity, so a subtype or any other type
            // falls through to the invalidAbstraction error at the end.
            if (abstractionType == DSQuery.class) {

                return Result.ok((T) new DSQuery() {
                    @Override
                    public std.Result<Capabilities, DSErr> getCapabilities() {
                        return Result.ok(mVfs.getCapabilities());
                    }

                    @Override
                    public <T> std.Result<T, DSErr> withEntries(final Query q, std.Function<std.Result<T, DSErr>, std.datasource.Iterator<DTO>> consumer) {

                        // The four filter kinds are tried in a fixed order and the first one the
                        // query matches is answered; a query none of them accepts gets
                        // invalidQuery.
                        Optional<QueryByFilterId.QueryByFilterIdAccess> queryById = Queries.getMaster(QueryByFilterId.class).apply(q);
                        if (queryById.isPresent()) {
                            final Id parentId = queryById.get().getId();
                            // The id's path is joined with "/" and used as is; the root-folder
                            // stripping done for path queries is not applied.
                            final Result<ZipEntryDescriptor, DSErr> item = getZipEntryDescriptor(parentId.toPath().join("/"));
                            if (item.hasErr()) {
                                return Result.err(item.getErr());
                            }
                            // A lookup hit is handed to the consumer as a one-element iterator.
                            final List<ZipEntryDescriptor> singleton = new ArrayList<ZipEntryDescriptor>(1);
                            singleton.add(item.get());
                            return consumer.apply(wrap(DS.iteratorFrom(singleton)));
                        }
                        final Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> queryByIdChildren = Queries.getMaster(QueryByFilterIdChildren.class).apply(q);
                        if (queryByIdChildren.isPresent()) {
                            final Id parentId = queryByIdChildren.get().getParentId();
                            final List<ZipEntryDescriptor> children = listZipEntryChildren(parentId.toPath().join("/"));
                            // A node with no children gives an error rather than an empty
                            // iterator.
                            if (children.size() == 0) {
                                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                            }
                            return consumer.apply(wrap(DS.iteratorFrom(children)));
                        }
                        final Optional<QueryByFilterPath.QueryByFilterPathAccess> queryByPath = Queries.getMaster(QueryByFilterPath.class).apply(q);
                        if (queryByPath.isPresent()) {
                            final Path path = queryByPath.get().getPath();
                            String key = path.join(SEPERATOR);
                            // Keys given as file system paths under the root folder are rebased
                            // onto the virtual tree: if the joined key is "/data/assets/a/b" and
                            // the root path is "/data/assets", the lookup key becomes "/a/b".
                            if (key.startsWith(mZipRoot.getPath())) {
                                key = key.substring(mZipRoot.getPath().length());
                            }
                            final Result<VFSReadZipResources.ZipEntryDescriptor, DSErr> item = getZipEntryDescriptor(key);
                            if (item.hasErr()) {
                                return Result.err(item.getErr());
                            }
                            final List<ZipEntryDescriptor> singleton = new ArrayList<ZipEntryDescriptor>(1);
                            singleton.add(item.get());
                            return consumer.apply(wrap(DS.iteratorFrom(singleton)));
                        }
                        final Optional<QueryByFilterPathChildren.QueryByFilterPathChildrenAccess> queryByPathChildren = Queries.getMaster(QueryByFilterPathChildren.class).apply(q);
                        if (queryByPathChildren.isPresent()) {
                            final Path path = queryByPathChildren.get().getParentPath();
                            String key = path.join(SEPERATOR);
                            // For children, the root folder's own path maps to the virtual root
                            // "/", which lists the first segment of each index path.
                            if (mZipRoot.getPath().equals(key)) key = SEPERATOR;
                            else if (key.startsWith(mZipRoot.getPath())) {
                                key = key.substring(mZipRoot.getPath().length());
                            }
                            final List<ZipEntryDescriptor> children = listZipEntryChildren(key);
                            if (children.size() == 0) {
                                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                            }
                            return consumer.apply(wrap(DS.iteratorFrom(children)));
                        }

                        return Result.err(DSErr.invalidQuery(q));


                    }
                });
            } else if (abstractionType == DSPathRead.class) {
                // Reads by virtual path. The consumer gets a buffered stream over one archive
                // entry and must finish with it inside apply, because the stream and the archive
                // are closed when apply returns.
                return Result.ok((T) new DSPathRead() {


                    @Override
                    public <Res> std.Result<Res, DSErr> read(Path path, std.ExceptionalFunction<std.Result<Res, DSErr>, InputStream, IOException> with) {
                        try {
                            final String realPath = path.join(SEPERATOR);
                            final Result<VFSReadZipResources.ZipEntryDescriptor, DSErr> zipEntryDescriptorResult = getZipEntryDescriptor(realPath);

                            if (!zipEntryDescriptorResult.isOk()) {
                                return Result.err(zipEntryDescriptorResult.getErr());
                            }


                            final VFSReadZipResources.ZipEntryDescriptor zipEntryDescriptor = zipEntryDescriptorResult.get();
                            // Directories, including "/" and every exact or prefix match of an
                            // index path, have no content and are refused before any archive is
                            // opened.
                            if (zipEntryDescriptor.isDirectory) {
                                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                            }

                            // The archive is opened per read and closed in the finally below, so
                            // no handle outlives the call.
                            final ZipFile zipFile = new ZipFile(zipEntryDescriptor.zipFile);
                            try {
                                // The descriptor's name is the entry name relative to the archive
                                // root, as cut from the virtual path in getZipEntryDescriptor.
                                ZipEntry entry = zipFile.getEntry(zipEntryDescriptor.entryName);
                                InputStream in = zipFile.getInputStream(entry);
                                if (in != null) {

                                    BufferedInputStream bis = new BufferedInputStream(in);
                                    try {
                                        // The consumer's result is returned as is; an IOException
                                        // it throws becomes a channel I/O error.
                                        return with.apply(bis);
                                    } catch (IOException e) {
                                        return Result.err(DSErr.channelIoErr("the consumer failed to apply", e));
                                    } finally {
                                        bis.close();
                                    }
                                }
                            } finally {
                                zipFile.close();
                            }
                        } catch (IOException e) {
                            // An IOException from opening the archive, getting its entry stream or
                            // closing the streams becomes a ChannelError.
                            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
                        }
                        // Reached only when the entry stream is null, after the archive has been
                        // closed.
                        return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "failed to read data: " + path));
                    }
                });

            } else if (abstractionType == DSIdRead.class) {
                // Same steps as the path read, with the virtual path taken from the id.
                return Result.ok((T) new DSIdRead() {
                    @Override
                    public <Res> std.Result<Res, DSErr> read(Id id, std.ExceptionalFunction<std.Result<Res, DSErr>, InputStream, IOException> with) {
                        try {
                            // As with the id queries, no root-folder prefix is stripped from the
                            // id's path.
                            final String realPath = id.toPath().join(SEPERATOR);
                            final Result<VFSReadZipResources.ZipEntryDescriptor, DSErr> zipEntryDescriptorResult = getZipEntryDescriptor(realPath);

                            if (!zipEntryDescriptorResult.isOk()) {
                                return Result.err(zipEntryDescriptorResult.getErr());
                            }


                            final VFSReadZipResources.ZipEntryDescriptor zipEntryDescriptor = zipEntryDescriptorResult.get();
                            if (zipEntryDescriptor.isDirectory) {
                                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
                            }
                            final ZipFile zipFile = new ZipFile(zipEntryDescriptor.zipFile);
                            try {
                                ZipEntry entry = zipFile.getEntry(zipEntryDescriptor.entryName);
                                InputStream in = zipFile.getInputStream(entry);
                                if (in != null) {

                                    BufferedInputStream bis = new BufferedInputStream(in);
                                    try {
                                        return with.apply(bis);
                                    } catch (IOException e) {
                                        return Result.err(DSErr.channelIoErr("the consumer failed to apply", e));
                                    } finally {
                                        bis.close();
                                    }
                                }
                            } finally {
                                zipFile.close();
                            }
                        } catch (IOException e) {
                            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, e));
                        }
                        // Reached only when the entry stream is null, after the archive has been
                        // closed.
                        return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "failed to read data: " + id));
                    }
                });

            }
            // Any type other than DSQuery, DSPathRead or DSIdRead ends here.
            return Result.err(DSErr.invalidAbstraction(abstractionType));
        }


    }

}
