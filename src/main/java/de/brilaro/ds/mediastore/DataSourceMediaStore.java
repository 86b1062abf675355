/*
 * Offers the device's pictures and videos as a read-only data source. A transaction answers two
 * kinds of query. A query by parent id goes to children, which gives the buckets for the empty
 * root id or a bucket's media for a one-segment id. A query by id goes to entry, which lists the
 * parent's children and filters them by id, except for non-legacy media ids, which are asked for
 * directly by content uri. Reads go to MediaStore.openMedia. Cursor-backed iterators are closed
 * once the caller's function or the filtering is done.
 */
package de.brilaro.ds.mediastore;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.ExceptionalFunction;
import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

/**
 * The pictures and videos of the device as a read-only data source: the children of its root
 * are the buckets (folders), the children of a bucket its media.
 */
public class DataSourceMediaStore implements DataSource {
    private final MediaStore mMediaStore;
    /**
     * Optional projections may be missing on a given entry. This list also drives what a
     * projection of "all" expands to in children.
     */
    private final Capabilities mCapabilities = Capabilities.CapabilitiesBuilder.declare()
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren.class)))
            .addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId.class)))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.None))
            .addIsolation(Capabilities.Cap.guaranteed(IsolationLevel.Default))
            .addAbstraction(Capabilities.Cap.guaranteed(DSIdRead.class))
            .addProjection(Capabilities.Cap.guaranteed(DTId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTParentId.class))
            .addProjection(Capabilities.Cap.guaranteed(DTDisplayName.class))
            .addProjection(Capabilities.Cap.guaranteed(DTEntryType.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLastMod.class))
            .addProjection(Capabilities.Cap.guaranteed(DTRevision.class))
            .addProjection(Capabilities.Cap.guaranteed(DTBlobSize.class))
            .addProjection(Capabilities.Cap.guaranteed(DTLocalFile.class))
            .addProjection(Capabilities.Cap.optional(DTTakenAt.class))
            .addProjection(Capabilities.Cap.optional(DTPixelRotatedDimension.class))
            .addProjection(Capabilities.Cap.optional(DTRepresentatives.class))
            .addProjection(Capabilities.Cap.optional(DTLocation.class))
            .create();

    public DataSourceMediaStore(Context context) {
        mMediaStore = new MediaStore(context.getContentResolver());
    }

    public MediaStore getMediaStore() {
        return mMediaStore;
    }

    @Override
    public String getId() {
        return MediaStore.DATA_SOURCE_ID;
    }

    private Result<Iterator<DTO>, DSErr> children(Id parent, DSQuery.Projection<?> projection) {
        // Starts from the requested fields, in a new list so that adding to it leaves the
        // projection's own list untouched.
        List<Class<? extends Field>> fields = new ArrayList<>(projection.getProjections());
        // all(): every field the media store gives
        for (int i = 0; projection.isAll() && i < mCapabilities.getProjections().size(); i++) {
            fields.add(mCapabilities.getProjections().get(i).getValue());
        }
        Result<MediaStoreIterator, MediaStoreError> it;
        if (parent.isEmpty()) {
            it = mMediaStore.getBuckets(fields);
        } else if (parent.getSegmentCount() == 1) {
            it = mMediaStore.getMediaOfBucket(parent.getSegment(0), fields);
        } else {
            // Ids deeper than one segment have no children, so they give an empty iterator rather
            // than an error.
            return Result.ok(DS.iteratorFrom(new ArrayList<>()));
        }
        if (it.hasErr()) {
            return Result.err(DSErr.auto(it.getErr().asException()));
        }
        return Result.ok(it.get());
    }

    /**
     * The entry of the id: the root as a folder, a bucket among the root's children, a legacy medium
     * among its bucket's; a medium's id outside legacy mode names no bucket, so its uri is asked.
     */
    private Result<Iterator<DTO>, DSErr> entry(Id id, DSQuery.Projection<?> projection) {
        if (id.isEmpty()) {
            // The root is a single directory entry with an empty id and only the id and type
            // fields, whatever the projection asks for.
            return Result.ok(DS.iteratorFrom(Collections.singletonList(DTO.define(getId()).put(DTId.class, new DTId(id))
                    .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory)).create())));
        }
        Result<Iterator<DTO>, DSErr> it;
        if (!mMediaStore.isLegacyMode() && id.getSegmentCount() == 1 && id.getSegment(0).startsWith(MediaEntryType.MEDIA.getPrefix())) {
            // A non-legacy media id "m<_id>" is turned into FILES/<_id>, so "m42" asks FILES/42.
            // The fields here are fixed and do not follow the projection.
            Result<MediaStoreIterator, MediaStoreError> medium = mMediaStore.getMediaEntriesForContentUri(
                    Uri.withAppendedPath(MediaStore.FILES, id.getSegment(0).substring(MediaEntryType.MEDIA.getPrefix().length())));
            it = medium.hasErr() ? Result.err(DSErr.auto(medium.getErr().asException())) : Result.ok(medium.get());
        } else {
            // Every other id is looked up among its parent's children.
            it = children(id.getParent().get(id), projection);
        }
        if (it.hasErr()) {
            return it;
        }
        try {
            List<DTO> found = new ArrayList<>();
            // The whole listing is read into memory and then filtered by an exact id match. Each
            // entry is expected to carry a DTId.
            Result<List<DTO>, DSErr> all = DS.toList(it.get());
            for (int i = 0; all.isOk() && i < all.get().size(); i++) {
                if (id.equals(all.get().get(i).get(DTId.class).get())) {
                    found.add(all.get().get(i));
                }
            }
            // A listing error is passed on instead of any partial matches.
            return all.hasErr() ? Result.castErr(all) : Result.ok(DS.iteratorFrom(found));
        } finally {
            // Closes the cursor even when the filtering throws. The returned iterator is built
            // from the collected list, not from the cursor.
            if (it.get() instanceof MediaStoreIterator) {
                ((MediaStoreIterator) it.get()).close();
            }
        }
    }

    /**
     * One object is at once the transaction and its query and read abstractions.
     */
    private final class Transaction implements DataSourceTransaction, DSQuery, DSIdRead {
        @Override
        public <T> Result<T, DSErr> getAbstraction(Class<T> abstractionType) {
            // For example, DSQuery.class returns this object, while DataSourceTransaction.class
            // gives an invalid-abstraction error even though this object is an instance of it.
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
            // The query is matched against both kinds. If both match, the children query wins in
            // the branch below.
            Optional<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> byParent = Queries.getMaster(QueryByFilterIdChildren.class).apply(query);
            Optional<QueryByFilterId.QueryByFilterIdAccess> byId = Queries.getMaster(QueryByFilterId.class).apply(query);
            if (!byParent.isPresent() && !byId.isPresent()) {
                return Result.err(DSErr.invalidQuery(query));
            }
            Result<Iterator<DTO>, DSErr> it = byParent.isPresent() ? children(byParent.get().getParentId(), query.getProjection())
                    : entry(byId.get().getId(), query.getProjection());
            if (it.hasErr()) {
                return Result.castErr(it);
            }
            // func runs while the cursor is open, and the cursor is closed afterwards whether func
            // returns or throws, so func must not keep the iterator.
            try {
                return func.apply(it.get());
            } finally {
                if (it.get() instanceof MediaStoreIterator) {
                    ((MediaStoreIterator) it.get()).close();
                }
            }
        }

        @Override
        public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
            // try-with-resources closes the stream after func, so func has to consume it fully. An
            // IOException from opening, from func or from closing becomes a DSErr.
            try (InputStream in = mMediaStore.openMedia(id)) {
                return func.apply(in);
            } catch (IOException e) {
                return Result.err(DS.mapDSErr(e, "cannot read " + id));
            }
        }
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // The isolation level is ignored, and every call gets a new Transaction.
        return function.apply(new Transaction());
    }
}
