/*
 * Answers queries on the cloud drive by asking the session of the owning DataSourceACD for nodes
 * and turning each node into a DTO. withEntries reads the session, then tries the by-id query
 * shape, then the children shape; any other query is refused. A single entry is built at once,
 * while children are handed over through NodesIterator, which converts a node only when getCurrent
 * is called. Client errors are mapped by DataSourceACD.toDSErr, except that a missing node in a
 * by-id query gives an empty result.
 */
package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.File;
import de.brilaro.acd.MetaData;
import de.brilaro.acd.Node;
import de.brilaro.acd.NodeList;
import de.brilaro.acd.Session;

import java.util.ArrayList;
import java.util.Arrays;

import std.Function;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * Serves two query shapes: a single entry by id and the children of a parent id. The empty id is
 * the drive's root folder, any other id holds one segment, the node id.
 */
public class DataSourceACDQuery implements DSQuery {
    /**
     * DTMimeType, which toDto sets only for files, is not among the declared projections.
     */
    private static final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder
            .declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
            .addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
            .create();

    private final DataSourceACD mDataSource;

    public DataSourceACDQuery(DataSourceACD dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public Result<Capabilities, DSErr> getCapabilities() {
        return Result.ok(mCapabilities);
    }

    @Override
    public <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> fn) {
        // The session is read once, so the whole query works with the same one even if sign-in
        // changes meanwhile.
        Session session = mDataSource.getSession();
        if (session == null) {
            return Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied, "not signed in to the cloud drive"));
        }
        QueryByFilterId.QueryByFilterIdAccess byId = Queries.getMaster(QueryByFilterId.class).apply(query).asNullable();
        if (byId != null) {
            // An id without segments is the root folder; it is answered without a call to the
            // drive, with an empty name and no parent.
            if (byId.getId().getSegmentCount() == 0) {
                return fn.apply(DS.iteratorFrom(Arrays.asList(folder(byId.getId(), null, ""))));
            }
            // Only the first segment is used as the node id.
            Result<Node, ACDErr> node = session.getNode(byId.getId().getSegment(0));
            if (!node.isOk()) {
                DSErr err = DataSourceACD.toDSErr(node.getErr());
                // a missing node is no entry, not an error
                return err.getType() == DSErr.DSErrType.ResourceNotFound ? fn.apply(DS.iteratorFrom(new ArrayList<DTO>())) : Result.err(err);
            }
            // parentId needs one more call to the drive, to get the root's id.
            return toDto(node.get(), parentId(session, node.get())).match(dto -> fn.apply(DS.iteratorFrom(Arrays.asList(dto))));
        }
        QueryByFilterIdChildren.QueryByFilterIdChildrenAccess children = Queries.getMaster(QueryByFilterIdChildren.class).apply(query).asNullable();
        if (children != null) {
            Id parent = children.getParentId();
            // Ids of more than one segment name no node here, so they have no children and give an
            // empty list.
            if (parent.getSegmentCount() > 1) {
                return fn.apply(DS.iteratorFrom(new ArrayList<DTO>()));
            }
            // The empty id has no node id of its own, so the root node is fetched first and its id
            // is listed.
            Result<NodeList, ACDErr> list = parent.getSegmentCount() == 0
                    ? session.getRoot().match(root -> session.listChildren(root.getId()))
                    : session.listChildren(parent.getSegment(0));
            if (!list.isOk()) {
                return Result.err(DataSourceACD.toDSErr(list.getErr()));
            }
            return fn.apply(new NodesIterator(session, parent, list.get()));
        }
        return Result.err(new DSErr(DSErr.DSErrType.QueryNotSupported));
    }

    /**
     * The id of the folder that holds the node (the empty id for the drive's root folder); null
     * for the root folder itself.
     */
    private Id parentId(Session session, Node node) {
        // A node without parents is taken as the root folder and gets no DTParentId.
        if (node.getParents().isEmpty()) {
            return null;
        }
        String parent = node.getParents().get(0);
        Result<Node, ACDErr> root = session.getRoot();
        // A child of the root gets the empty id, the same id queries use for the root; if getRoot
        // fails, the parent's node id is used instead.
        return root.isOk() && root.get().getId().equals(parent) ? Id.createEmpty(mDataSource.getId()) : Id.create(mDataSource.getId(), parent);
    }

    /**
     * Folders carry no date or revision from the drive here, so they get last modification 0 and
     * an empty revision.
     */
    private DTO folder(Id id, Id parent, String name) {
        DTOBuilder dto = DTO.define(mDataSource.getId())
                .put(DTId.class, new DTId(id))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                .put(DTDisplayName.class, new DTDisplayName(name))
                .put(DTLastMod.class, new DTLastMod(0L))
                .put(DTRevision.class, new DTRevision(""));
        if (parent != null) {
            dto.put(DTParentId.class, new DTParentId(parent));
        }
        return dto.create();
    }

    /**
     * The entry of a node; a file's metadata give its type and revision (its content's MD5).
     */
    private Result<DTO, DSErr> toDto(Node node, Id parent) {
        Id id = Id.create(mDataSource.getId(), node.getId());
        // A missing name becomes "" so that DTDisplayName always gets a string.
        String name = node.getName() == null ? "" : node.getName();
        // Any node that is not a File is treated as a folder.
        if (!(node instanceof File)) {
            return Result.ok(folder(id, parent, name));
        }
        Result<MetaData, ACDErr> metaData = ((File) node).getMetaData();
        if (!metaData.isOk()) {
            return Result.err(DataSourceACD.toDSErr(metaData.getErr()));
        }
        String mime = metaData.get().getContentType();
        // The date is the EXIF original date if there is one, else 0; the type is Image when the
        // metadata say so or the content type starts with "image/", so "video/mp4" gives Video and
        // "application/pdf" Other.
        DTOBuilder dto = DTO.define(mDataSource.getId())
                .put(DTId.class, new DTId(id))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
                .put(DTDisplayName.class, new DTDisplayName(name))
                .put(DTLastMod.class, new DTLastMod(metaData.get().getExif().isPresent() ? metaData.get().getExif().get().getDateTimeOriginal() : 0L))
                .put(DTRevision.class, new DTRevision(metaData.get().getHashMD5()))
                .put(DTMimeType.class, new DTMimeType(metaData.get().isImage() || mime.startsWith("image/") ? DTMimeType.MimeType.Image
                        : mime.startsWith("video/") ? DTMimeType.MimeType.Video : DTMimeType.MimeType.Other));
        if (parent != null) {
            dto.put(DTParentId.class, new DTParentId(parent));
        }
        return Result.ok(dto.create());
    }

    /**
     * The children of a folder; their pages are loaded as the iterator reaches them.
     */
    private class NodesIterator implements Iterator<DTO> {
        private final Session mSession;
        private final Id mParent;
        private final NodeList mList;
        /**
         * -1 stands before the first entry, so move must be called before getCurrent yields data.
         */
        private long mPosition = -1;

        NodesIterator(Session session, Id parent, NodeList list) {
            mSession = session;
            mParent = parent;
            mList = list;
        }

        @Override
        public Result<Long, DSErr> getSizeHint() {
            // The hint is the total number of children in the list, whatever the position.
            return Result.ok((long) mList.getSize());
        }

        @Override
        public Result<DTO, DSErr> getCurrent() {
            if (mPosition < 0 || mPosition >= mList.getSize()) {
                return Result.err(new DSErr(DSErr.DSErrType.NoData, "no entry at " + mPosition));
            }
            // The cast to int keeps the value, since mPosition is below getSize, which is an int.
            Result<Node, ACDErr> node = mList.get((int) mPosition);
            return node.isOk() ? toDto(node.get(), mParent) : Result.err(DataSourceACD.toDSErr(node.getErr()));
        }

        @Override
        public Result<Long, DSErr> move(long offset) {
            // Forward moves stop at the last entry, backward moves at the first, and the steps
            // actually taken are returned: with 3 entries at -1, move(1) lands on 0 and returns 1,
            // move(5) from 0 lands on 2 and returns 2, and move(-10) from 2 is clamped to 0 and
            // returns -2. On an empty list every move stays at -1 and returns 0.
            long target = Math.min(mPosition + offset, mList.getSize() - 1);
            if (target < 0 && offset < 0) {
                target = mList.getSize() == 0 ? -1 : 0;
            }
            long moved = target - mPosition;
            mPosition = target;
            return Result.ok(moved);
        }

        @Override
        public Result<Iterator<DTO>, DSErr> revalidate() {
            // Lists the folder again and returns a fresh iterator before its first entry; this
            // iterator keeps its old list and position.
            Result<NodeList, ACDErr> list = mParent.getSegmentCount() == 0
                    ? mSession.getRoot().match(root -> mSession.listChildren(root.getId()))
                    : mSession.listChildren(mParent.getSegment(0));
            return list.isOk() ? Result.ok(new NodesIterator(mSession, mParent, list.get())) : Result.err(DataSourceACD.toDSErr(list.getErr()));
        }
    }
}
