/*
 * Exposes the rows of an Android media cursor as a movable iterator of DTOs, one per row, each
 * describing either a bucket (directory) or a media item. The cursor comes from a supplied
 * callable, which runs once in the constructor and again on each revalidate, after the old cursor
 * is closed. getCurrent turns the row under the cursor into a DTO and fills only the fields whose
 * classes appear in the projection list. Ids come either from the prefixed bucket_id and _id
 * columns or, in legacy mode, from Base64-encoded file-system paths and file names. Column indexes
 * are looked up once per name and cached.
 */
package de.brilaro.ds.mediastore;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import std.Callable;
import std.Destroyable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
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

public class MediaStoreIterator implements Iterator<DTO>, Destroyable {

    /**
     * Live cursor; set to null by close, after which getSizeHint, move and getCurrent each report
     * the missing cursor in their own way.
     */
    private Cursor cursor;
    /**
     * Runs again on every revalidate to get a fresh cursor.
     */
    private Callable<Cursor> cursorCallable;
    /**
     * Field classes the caller asked for; toDTO adds a DTO field only if its class is in this
     * list.
     */
    private List<Class<? extends Field>> projections;
    /**
     * Caches column name to index, so each name is resolved against the cursor only once.
     */
    private Map<String, Integer> columnMap = new HashMap<>();
    private MediaEntryType type;
    /**
     * When true, ids are built from the _data path and file name instead of the prefixed bucket_id
     * and _id values.
     */
    private boolean legacyMode = false;



    /**
     * Leaves cursor null, so getSizeHint reports ResourceNotFound and getCurrent reports NoCursor
     * until revalidate supplies a cursor.
     */
    protected MediaStoreIterator() {

    }

    /**
     * Queries the cursor right away, so a callable that throws or returns null makes construction
     * fail.
     */
    public MediaStoreIterator(MediaEntryType type, Callable<Cursor> cursorCallable, List<Class<? extends Field>> projections, boolean legacyMode) throws SecurityException {
        this.type = type;
        this.cursorCallable = cursorCallable;
        this.cursor= cursorCallable.call();
        if (cursor == null) {
            throw new NullPointerException("cursorCallable returned null");
        }
        this.projections = projections;
        this.legacyMode = legacyMode;
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        // A closed iterator has no row count, so this returns an error rather than zero.
        if (cursor == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }

        return Result.ok((long) cursor.getCount());
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
       // Builds a new DTO from the current row on every call; nothing is cached between calls.
       return toDTO();
    }

    @Override
    public Result<Long, DSErr> move(long position) {

        if (cursor == null) {
            return Result.ok(0L);
        }

        long moved = 0L;
        if (position > 0) {
            long nowPos = cursor.getPosition();
            // Clamps at the last row; for example, at row 3 of 5, move(10) gives 3+10 >= 5, so the
            // cursor goes to row 4 and 1 is returned.
            if ((nowPos+position) >= cursor.getCount()) {
                cursor.moveToLast();
            } else {
                cursor.move((int) position);
            }
            moved = cursor.getPosition() - nowPos;

        }

        if (position < 0) {
            long nowPos = cursor.getPosition();
            // Clamps at row 0; for example, at row 2, move(-5) gives -3 <= 0, so the cursor goes
            // to row 0, moved is -2, and 2 is returned.
            if ((nowPos+position) <= 0) {
                cursor.moveToFirst();
            } else {
                cursor.move((int) position);
            }
            moved = cursor.getPosition() - nowPos;
        }

        return Result.ok(moved < 0 ? moved * -1 : moved);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        close();
        cursor = cursorCallable.call();
        if (cursor == null) {
            return Result.err(DSErr.auto(new MediaStoreError(MediaStoreErrorType.NoCursor).asException()));
        }

        return Result.ok(this);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void destroy() {
        close();
    }

    /**
     * Always checks for a cursor and a non-empty result before reading any column.
     */
    private Result<DTO, DSErr> toDTO() {
        if (cursor == null) {
            return Result.err(DSErr.auto(new MediaStoreError(MediaStoreErrorType.NoCursor).asException()));
        }

        Result<Long, DSErr> sizeHint = getSizeHint();
        if (!sizeHint.isOk() || sizeHint.get() == 0) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        DTOBuilder builder = DTO.define("mediastore");

        String id = null;
        String parentId = null;

        // A bucket has no parent, so its parent id is left empty, while a media row's parent is
        // the bucket it belongs to.
        if (type == MediaEntryType.BUCKET) {
            id=getBucketId(true, true);
            parentId = "";
        } else if(type == MediaEntryType.MEDIA) {
            parentId=getBucketId(true, false);
            id=getMediaId();
        }

        // In legacy mode a media id has two parts, the encoded bucket path and the file name,
        // because a file name alone is not unique across directories.
        if (legacyMode && type != MediaEntryType.BUCKET) {
            if (id == null && parentId == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "DTO has neither id nor parentId"));
            }
            builder.put(DTId.class, new DTId(Id.create("mediastore", getBucketId(true, false), id)));
        } else {
            if (id == null) {
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "DTO has no id"));
            }
            builder.put(DTId.class, new DTId(Id.create("mediastore", id)));
        }


        // An empty or null parent id becomes an empty mediastore id rather than an id built from
        // an empty string.
        builder.put(DTParentId.class,new DTParentId(parentId != null && !parentId.isEmpty() ? Id.create("mediastore", parentId) : Id.createEmpty("mediastore")));

        if (projections.contains(DTLocalFile.class) && cursor.getString(getColumnIndex("_data")) != null) {
            builder.put(DTLocalFile.class, new DTLocalFile(new File(cursor.getString(getColumnIndex("_data")))));
        }

        if (type == MediaEntryType.MEDIA && projections.contains(DTLocation.class)) {
            int latIndex = getColumnIndex("latitude");
            int lonIndex = getColumnIndex("longitude");
            if (latIndex > 0 && lonIndex > 0) {
                builder.put(DTLocation.class,new DTLocation(
                        new DTLocation.CLocation(cursor.getDouble(latIndex), cursor.getDouble(lonIndex))));
            }
        }

        // Width and height are reported as displayed, after applying the rotation.
        if (type == MediaEntryType.MEDIA && projections.contains(DTPixelRotatedDimension.class)) {
            int widthIndex=cursor.getColumnIndex("width");
            int heightIndex=cursor.getColumnIndex("height");
            if (widthIndex > 0 && heightIndex > 0) {
                int orientation = 0;
                // media type 3 is video; its rotation has to be read from the file itself
                if (cursor.getInt(cursor.getColumnIndex("media_type")) != 3) {
                    int orientationIndex = cursor.getColumnIndex("orientation");
                    if (orientationIndex > 0) {
                        orientation = cursor.getInt(orientationIndex);
                    }
                } else {
                    MediaMetadataRetriever r = null;
                    try {
                        r = new MediaMetadataRetriever();
                        // Any failure while reading the file's rotation, including a missing or
                        // non-numeric value, falls back to orientation 0, and the retriever is
                        // released in every case.
                        r.setDataSource(cursor.getString(cursor.getColumnIndex("_data")));
                        orientation = Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    } catch (Throwable t) {
                        t.printStackTrace();
                        orientation = 0;
                    } finally {
                        if (r != null) {
                            try {
                                r.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                int width;
                int height;
                // A quarter-turn swaps the axes; for example, a stored 4000x3000 with orientation
                // 90 becomes 3000x4000.
                if (orientation == 90 || orientation == 270) {
                    width = cursor.getInt(heightIndex);
                    height = cursor.getInt(widthIndex);
                } else {
                    width = cursor.getInt(widthIndex);
                    height = cursor.getInt(heightIndex);
                }

                builder.put(DTPixelRotatedDimension.class,
                        new DTPixelRotatedDimension(new DTPixelRotatedDimension.Dimension(width, height)));
            }
        }
        if (projections.contains(DTTakenAt.class) && cursor.getColumnIndex("datetaken") > 0) {
            builder.put(DTTakenAt.class,
                    new DTTakenAt(cursor.getLong(getColumnIndex("datetaken"))));
        }

        if (projections.contains(DTLastMod.class) && getColumnIndex("date_modified") > 0) {
            builder.put(DTLastMod.class,
                    new DTLastMod(cursor.getLong(getColumnIndex("date_modified"))));
        }

        if (projections.contains(DTRevision.class) && getColumnIndex("date_modified") > 0) {
            // The revision is the modification date written as a decimal string, so it changes
            // whenever date_modified changes.
            builder.put(DTRevision.class,
                    new DTRevision(String.valueOf(cursor.getLong(getColumnIndex("date_modified")))));
        }

        if (projections.contains(DTBlobSize.class) && getColumnIndex("_size") > 0) {
            builder.put(DTBlobSize.class,
                    new DTBlobSize(cursor.getLong(getColumnIndex("_size"))));
        }

        if (projections.contains(DTEntryType.class)) {
            if (type == MediaEntryType.BUCKET) {
                builder.put(DTEntryType.class,
                        new DTEntryType(DTEntryType.EntryType.Directory));
            } else if (type == MediaEntryType.MEDIA) {
                builder.put(DTEntryType.class,
                        new DTEntryType(DTEntryType.EntryType.Regular));
            }
        }

        if (projections.contains(DTDisplayName.class)) {
            if (type == MediaEntryType.MEDIA) {
                // A media display name is the last path segment of _data, and it is omitted when
                // _data is null.
                String data = cursor.getString(getColumnIndex("_data"));
                if (data != null) {
                    builder.put(DTDisplayName.class,
                            new DTDisplayName(new File(data).getName()));
                }
            } else if (type == MediaEntryType.BUCKET) {
                String displayName = cursor.getString(getColumnIndex("bucket_display_name"));
                if (displayName != null) {
                    builder.put(DTDisplayName.class,
                            new DTDisplayName(displayName));
                }
            }
        }

        // collects media of the same bucket from the following rows, then restores the cursor position
        if (type == MediaEntryType.BUCKET && projections.contains(DTRepresentatives.class)) {
            String startBucketId = getBucketId(true, true);
            List<Id> representatives = new ArrayList<>(MediaStore.MAX_REPRESENTATIVES);
            int nowPos = cursor.getPosition();
            // The loop bound is 1, so at most one media id is collected; a row with no media id
            // undoes its increment, so scanning goes on to the next row of the same bucket.
            for (int i = 0; i < 1 && getBucketId(true, false).equals(startBucketId); i++) {
                String mediaId = getMediaId();
                if (mediaId != null) {
                    representatives.add(Id.create("mediastore", getBucketId(true, false), mediaId));
                } else {
                    i--;
                }
                // A failed move ends the scan at the end of the cursor.
                if (cursor.move(1) == false) {
                    break;
                }
            }

            // Moves back by the rows advanced, so the caller's position is the same as it was
            // before toDTO ran.
            cursor.move(nowPos-cursor.getPosition());
            builder.put(DTRepresentatives.class, new DTRepresentatives(new ArrayList<>(representatives)));
        }

        return Result.ok(builder.create());
    }

    /**
     * When there is no cursor this returns -1 without caching anything; a column missing from a
     * live cursor is cached with the index the cursor reports for it.
     */
    private int getColumnIndex(String column) {
        if (!columnMap.containsKey(column)) {
            if (cursor == null) {
                return -1;
            }
            columnMap.put(column, cursor.getColumnIndex(column));
        }
        return columnMap.get(column);
    }

    /**
     * The forBucketId parameter is never read here; only legacyMode and firstExisting affect the
     * result.
     */
    private String getBucketId(boolean firstExisting, boolean forBucketId) {
        if (!legacyMode) {
            // Prefixes the raw bucket_id, so a bucket id cannot collide with a prefixed media id.
            return MediaEntryType.BUCKET.getPrefix() + cursor.getString(getColumnIndex("bucket_id"));
        } else {
            String path = new File(cursor.getString(getColumnIndex("_data"))).getAbsolutePath();
            if (path != null) {
                String bucketId = cursor.getString(getColumnIndex("bucket_id"));

                // With no bucket_id to match, the file's containing directory is used directly.
                if (bucketId == null) {
                    path = new File(path).getParent();
                } else {

                    // The legacy bucket_id is the hashCode of the lowercased directory path, so
                    // this walks up the parents until one hashes to it. A non-matching root of
                    // length one or less, or running out of path, counts as no match.
                    while (firstExisting && path != null && !bucketId.equals("" + path.toLowerCase().hashCode())) {
                        if (path.length() <= 1) {
                            path = null;
                            break;
                        }
                        path = new File(path).getParent();
                    }

                    // If no ancestor directory matches the hash, the bucket_id value itself is
                    // encoded, so the id stays stable even without a path.
                    if (path == null) {
                        try {
                            return Base64.encodeToString(cursor.getString(getColumnIndex("bucket_id")).getBytes("UTF-8"), Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP);
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException("utf-8 is always supported", e);
                        }
                    }
                }
                try {
                    // URL-safe Base64 with no padding or line breaks keeps the encoded path usable
                    // as a single id segment.
                    return Base64.encodeToString(path.getBytes("UTF-8"), Base64.URL_SAFE + Base64.NO_PADDING + Base64.NO_WRAP);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("utf-8 is always supported", e);
                }
            }
        }

        return null;
    }

    /**
     * Non-legacy ids prefix the _id column, while legacy ids are the file name from _data, and
     * null is returned when _data is null.
     */
    private String getMediaId() {
        if (!legacyMode) {
            return MediaEntryType.MEDIA.getPrefix() + cursor.getString(getColumnIndex("_id"));

        } else {
            String path = cursor.getString(getColumnIndex("_data"));
            if (path != null) {
                return new File(path).getName();
            }
        }
        return null;
    }
}
