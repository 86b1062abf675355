/*
 * Wraps ContentResolver queries of the external files table, limited to pictures and videos and
 * sorted by bucket and then newest first, and turns the cursors into MediaStoreIterator objects.
 * Cursor creation is passed in as a callable, so iterate can report failures as NoCursor errors.
 * The legacy mode flag decides how ids are parsed here and is passed to each iterator. The flag is
 * volatile, so a change made on one thread is seen by the others.
 */
package de.brilaro.ds.mediastore;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import std.Result;
import std.datasource.abstractions.dao.DTBlobSize;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTPixelRotatedDimension;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;

/**
 * Asks android's media store for the pictures and videos on the device, grouped in buckets
 * (folders).
 * <p>
 * Ids: outside legacy mode a bucket is "b&lt;bucket_id&gt;" and a media "m&lt;_id&gt;"; in legacy mode a
 * bucket is its folder path (base64, url-safe) and a media is bucket/file name.
 */
public class MediaStore {
    public static final String DATA_SOURCE_ID = "mediastore";
    /**
     * the number of pictures that stand for a bucket
     */
    public static final int MAX_REPRESENTATIVES = 1;

    static final Uri FILES = android.provider.MediaStore.Files.getContentUri("external");
    /**
     * The row values built in getBuckets follow this column order.
     */
    private static final String[] COLUMNS = {
            "_id", "_data", "bucket_id", "bucket_display_name", "media_type", "width", "height",
            "orientation", "datetaken", "date_modified", "_size", "mime_type", "latitude", "longitude"};
    /**
     * pictures (1) and videos (3)
     */
    private static final String MEDIA = "media_type IN (1,3)";

    private final ContentResolver mResolver;
    private volatile boolean mLegacyMode;

    public MediaStore(ContentResolver resolver) {
        mResolver = resolver;
    }

    public void setLegacyMode(boolean legacyMode) {
        mLegacyMode = legacyMode;
    }

    public boolean isLegacyMode() {
        return mLegacyMode;
    }

    private Cursor query(Uri uri, String selection, String[] args) {
        // The sort puts the rows of one bucket next to each other with the newest first, and
        // getBuckets relies on that to keep the newest row of each bucket.
        return mResolver.query(uri, COLUMNS, selection, args, "bucket_id ASC, date_modified DESC");
    }

    private Result<MediaStoreIterator, MediaStoreError> iterate(MediaEntryType type, std.Callable<Cursor> cursor,
                                                               List<Class<? extends Field>> projections) {
        // A NullPointerException or SecurityException thrown while the iterator is built is turned
        // into a NoCursor error rather than escaping.
        try {
            return Result.ok(new MediaStoreIterator(type, cursor, projections, mLegacyMode));
        } catch (NullPointerException e) {
            return Result.err(new MediaStoreError(MediaStoreErrorType.NoCursor, e));
        } catch (SecurityException e) {
            return Result.err(new MediaStoreError(MediaStoreErrorType.NoCursor, e));
        }
    }

    /**
     * @return one entry per bucket: the newest media of it
     */
    public Result<MediaStoreIterator, MediaStoreError> getBuckets(List<Class<? extends Field>> projections) {
        return iterate(MediaEntryType.BUCKET, () -> {
            Cursor all = query(FILES, MEDIA, null);
            if (all == null) {
                return null;
            }
            try {
                MatrixCursor first = new MatrixCursor(COLUMNS);
                Set<String> seen = new HashSet<>();
                int bucket = all.getColumnIndex("bucket_id");
                while (all.moveToNext()) {
                    // HashSet.add returns true only for the first sight of a bucket, so only its
                    // first row, the newest by the sort, is copied. For example, a bucket with
                    // rows dated 30, 20 and 10 keeps the row dated 30.
                    if (seen.add(all.getString(bucket))) {
                        Object[] row = new Object[COLUMNS.length];
                        for (int i = 0; i < COLUMNS.length; i++) {
                            int c = all.getColumnIndex(COLUMNS[i]);
                            // Columns that are missing from the cursor or null there are stored as
                            // null; all other values are copied as strings.
                            row[i] = c < 0 || all.isNull(c) ? null : all.getString(c);
                        }
                        first.addRow(row);
                    }
                }
                return first;
            } finally {
                // The source cursor is closed once the rows have been copied into the in-memory
                // cursor that is returned.
                all.close();
            }
        }, projections);
    }

    /**
     * @param bucket the last segment of the bucket's id
     */
    public Result<MediaStoreIterator, MediaStoreError> getMediaOfBucket(String bucket, List<Class<? extends Field>> projections) {
        String bucketId;
        if (mLegacyMode) {
            String dir = decode(bucket);
            if (dir == null) {
                return Result.err(new MediaStoreError(MediaStoreErrorType.InvalidId, bucket));
            }
            // In legacy mode the segment decodes to a folder path, and the bucket id is the hash
            // of its lower-case form, taken as String.valueOf(path.toLowerCase().hashCode()).
            bucketId = String.valueOf(dir.toLowerCase().hashCode());
        } else if (bucket.startsWith(MediaEntryType.BUCKET.getPrefix())) {
            // Outside legacy mode the prefix is stripped, so "b15" becomes "15".
            bucketId = bucket.substring(MediaEntryType.BUCKET.getPrefix().length());
        } else {
            return Result.err(new MediaStoreError(MediaStoreErrorType.InvalidId, bucket));
        }
        // The bucket id goes in as a selection argument, not spliced into the selection text.
        return iterate(MediaEntryType.MEDIA, () -> query(FILES, MEDIA + " AND bucket_id = ?", new String[]{bucketId}), projections);
    }

    /**
     * @param uri a content uri of the media store
     */
    public Result<MediaStoreIterator, MediaStoreError> getMediaEntriesForContentUri(Uri uri) {
        // A fixed field list, without representatives or location.
        List<Class<? extends Field>> all = java.util.Arrays.asList(DTId.class, DTParentId.class, DTDisplayName.class,
                DTEntryType.class, DTLastMod.class, DTRevision.class, DTBlobSize.class, DTLocalFile.class, DTTakenAt.class,
                DTPixelRotatedDimension.class);
        // The uri is queried with no selection, so the picture-and-video filter does not apply
        // here.
        return iterate(MediaEntryType.MEDIA, () -> query(uri, null, null), all);
    }

    /**
     * Opens the content of a media id.
     */
    public InputStream openMedia(Id id) throws IOException {
        // A legacy two-segment id is the encoded folder plus a file name, and the file is opened
        // directly from disk.
        if (mLegacyMode && id.getSegmentCount() == 2) {
            String dir = decode(id.getSegment(0));
            if (dir == null) {
                throw new IOException("not a media store id: " + id);
            }
            return new FileInputStream(new File(dir, id.getSegment(1)));
        }
        String last = id.getLastSegment();
        // Outside legacy mode the last segment must carry the media prefix, so "m42" opens
        // FILES/42 through the resolver. A null stream from the resolver becomes an IOException.
        if (!mLegacyMode && last != null && last.startsWith(MediaEntryType.MEDIA.getPrefix())) {
            Uri uri = Uri.withAppendedPath(FILES, last.substring(MediaEntryType.MEDIA.getPrefix().length()));
            InputStream in = mResolver.openInputStream(uri);
            if (in == null) {
                throw new IOException("no content for " + id);
            }
            return in;
        }
        // Every other id ends here, including one-segment ids in legacy mode.
        throw new IOException("not a media store id: " + id);
    }

    private static String decode(String segment) {
        try {
            // Decodes url-safe base64 without padding or line wrapping and reads the bytes as
            // UTF-8. Input that is not base64 gives null instead of an exception.
            return new String(Base64.decode(segment, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
