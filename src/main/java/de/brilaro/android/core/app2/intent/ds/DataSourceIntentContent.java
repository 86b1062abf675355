/*
 * Collects files shared to the app through Android intents into an in-memory list of DTOs and
 * exposes that list as a data source. addContent runs in the background and picks a handler for
 * each uri by its scheme. A handler either copies remote or provider data into a local folder or
 * uses a local file in place, then resolves it through the VFSUnix source. The file is kept only
 * if its stream decodes as an image, and fixDTOParents then puts it under a virtual root.
 * addContent appends to the shared mContent list and destroy clears it; every accepted execute
 * call gets the one transaction built in the constructor.
 */
package de.brilaro.android.core.app2.intent.ds;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.skia.ImageDecoder;

import de.brilaro.core.collections.Collections;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.io.UtilIO;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;
import de.brilaro.ds.mediastore.DataSourceMediaStore;
import de.brilaro.ds.mediastore.MediaStoreError;
import de.brilaro.ds.mediastore.MediaStoreIterator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Function;
import std.Optional;
import std.RefInt;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DTOBuilder;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.implementations.VFSUnix;

public class DataSourceIntentContent implements DataSource, Destroyable {
    public static final String ID = "intent-content";
    private Context mContext;
    private VFSUnix mDsUnix;
    private DataSourceMediaStore mDsMediaStore;
    /**
     * DTOs accepted by addContent, already re-parented; the list grows across calls and is only
     * emptied by destroy, so hasContent turns true once any image has been accepted.
     */
    private List<DTO> mContent;
    /**
     * Built once with this object and both sources, then reused by every execute call.
     */
    private DataSourceIntentContentTransaction mTransaction;

    public DataSourceIntentContent(Context context, VFSUnix dsUnix, DataSourceMediaStore dsMediaStore) {
        mContext = context;
        mDsUnix = dsUnix;
        mDsMediaStore = dsMediaStore;
        mContent = new ArrayList<>();
        mTransaction = new DataSourceIntentContentTransaction(this, dsUnix, dsMediaStore);
    }

    /**
     * Returns the live field itself, so the caller sees later additions and clears.
     */
    protected List<DTO> getContent() {
        return mContent;
    }

    public boolean hasContent() {
        return mContent.size() > 0;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        // Only Default and None are accepted; any other level returns invalidIsolationLevel
        // without running the function.
        if(isolationLevel != IsolationLevel.Default && isolationLevel != IsolationLevel.None) {
            return Result.err(DSErr.invalidIsolationLevel(isolationLevel));
        }
        return function.apply(mTransaction);
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * All DTO parents are initially unset, so this function will assign a transient, virtual parent to a list of DTOs
     * @param dts List of DTO
     * @return List of child DTOs, having the virtual root folder as a parent.
     */
    List<DTO> fixDTOParents(List<DTO> dts) {
        // Order is kept and an empty input gives an empty list; every other field is carried over
        // from the source DTO by DTOBuilder.define(dto), and only DTParentId is set, to an Id
        // built from ID alone.
        ArrayList<DTO> arrayList = new ArrayList<>(dts.size());
        for (DTO dto : dts) {
            arrayList.add(
                    DTOBuilder.define(dto)
                            .put(DTParentId.class, new DTParentId(Id.create(DataSourceIntentContent.ID)))
                            .create());
        }
        return arrayList;
    }


    /**
     * Adds the content resolver supplied uris into an unix physical storage.
     * @param uris Content resolver supplied uris
     * @param targetDir Directory where the uris are to be imported to
     * @return Progress with a PAIR data tuple as a return value with
     * - FIRST - total DTO count
     * - SECOND - failure count
     */
    public TaskWithProgress<Float, Pair<Integer, Integer>, DSErr> addContent(final List<Uri> uris, final Optional<File> targetDir) {
        return TaskWithProgress.create(Exec.inBackground(), Float.class, (context) -> {
            // Counts uris that ended in an error; returned as the second value of the result pair.
            RefInt failureCount = new RefInt(0);
            // Starting at 1 makes the value published after the k-th uri equal k/count, so 4 uris
            // publish 0.25, 0.5, 0.75 and 1.0; an empty list publishes nothing and returns the
            // current size with 0 failures.
            float i = 1.0f;
            float count = uris.size();
            for (final Uri uri : uris) {
                String scheme = uri.getScheme();
                String url = uri.toString();
                String authority = uri.getAuthority();

                // Resolved per uri; without targetDir the public Downloads directory is used.
                File destFolder;
                if (targetDir.isPresent()) {
                    destFolder = targetDir.get();
                } else {
                    destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                }

                // A scheme with no case falls through to the common progress step and is not
                // counted as a failure.
                switch (scheme) {
                    case "http":
                    case "https":
                        // An error result from the importer adds nothing and leaves failureCount
                        // unchanged.
                        if (DropboxIntentImporter.isDropboxUri(url)) {
                            DropboxIntentImporter.importDropboxData(mDsUnix, uri, destFolder).ifOk(dtos -> {
                                mContent.addAll(fixDTOParents(dtos));
                                return Result.none();
                            });
                        } else {
                            try {
                                // The name is the MD5 of the url plus .jpg whatever the data is,
                                // so downloading the same url again overwrites the same file.
                                File destFile = new File(destFolder, UtilHash.getMD5(url) + ".jpg");

                                InputStream inputStream = null;
                                try {
                                    inputStream = openURLInputStream(url);
                                    UtilIO.transfer(inputStream, destFile);
                                    Id id = VFSUnix.createFromFile(mDsUnix.getId(), destFile);

                                    final Id sid = id;
                                    // The DTO is added only if both the VFS lookup and the image
                                    // decode succeed; a non-image download stays on disk and is
                                    // not counted as a failure.
                                    DS.get(mDsUnix, sid).ifOk(dto -> dtoIsImage(mDsUnix, sid).ifOk(imageInfo -> {
                                        mContent.addAll(fixDTOParents(Collections.asList(dto)));
                                        return Result.none();
                                    }));

                                } finally {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                }

                            } catch (IOException e) {
                                Log.w(DataSourceIntentContent.class, "failed to download intent content", e);
                                failureCount.inc();
                            }
                        }
                        break;
                    case "file":
                        // The file is used where it is, not copied into destFolder.
                        File file = new File(uri.getPath());
                        if (!file.exists()) {
                            failureCount.inc();
                            // Returning here ends the whole task with an error, so the remaining
                            // uris are not processed; DTOs added for earlier uris stay in
                            // mContent.
                            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "file " + file.getPath() + " does not exist"));
                        }
                        if (isInAppDataDir(file)) {
                            failureCount.inc();
                            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "file " + file.getPath() + " is not accessible"));
                        }

                        Id id = VFSUnix.createFromFile(mDsUnix.getId(), file);

                        final Id sid = id;
                        DS.get(mDsUnix, sid).ifOk(dto -> dtoIsImage(mDsUnix, sid).ifOk(imageInfo -> {
                            mContent.addAll(fixDTOParents(Collections.asList(dto)));
                            return Result.none();
                        }));

                        break;
                    case "content":
                        // Uris with the media authority are read through the media store; a failed
                        // lookup or entry is skipped without counting a failure.
                        if (authority.equals("media")) {
                            Result<MediaStoreIterator, MediaStoreError> result = mDsMediaStore.getMediaStore().getMediaEntriesForContentUri(uri);
                            if (result.isOk()) {
                                MediaStoreIterator mediaStoreIterator = result.get();
                                mediaStoreIterator.move(1);
                                mediaStoreIterator.getCurrent().ifOk(result1 -> {
                                    mContent.addAll(fixDTOParents(Collections.asList(result1)));
                                    return Result.none();
                                });
                            }
                        } else {
                            boolean skipDefault = false;
                            if (uri.getPathSegments().size() > 2) {
                                String pathSegment = uri.getPathSegments().get(2);
                                if (pathSegment.contains("file://")) {
                                    Uri fileUri = Uri.parse(pathSegment);
                                    File localFile = new File(fileUri.getPath());
                                    if (!localFile.exists()) {
                                        failureCount.inc();
                                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "file " + localFile.getPath() + " does not exist"));
                                    }
                                    if (isInAppDataDir(localFile)) {
                                        failureCount.inc();
                                        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "file " + localFile.getPath() + " is not accessible"));
                                    }

                                    Id sourceId = VFSUnix.createFromFile(mDsUnix.getId(), localFile);
                                    DS.get(mDsUnix, sourceId).ifOk(dto -> dtoIsImage(mDsUnix, sourceId).ifOk(imageInfo -> {
                                        mContent.addAll(fixDTOParents(Collections.asList(dto)));
                                        return Result.none();
                                    }));

                                    skipDefault = true;
                                }
                            }

                            if (!skipDefault) {
                                // Otherwise the data is copied out through the content resolver
                                // under the provider's display name; a missing name counts one
                                // failure.
                                Result<String, DSErr> displayName = getDisplayNameForUri(uri);
                                if (displayName.isOk()) {
                                    String name = displayName.get();
                                    try {
                                        // only the last path part of the provider's name is used, so the file stays in destFolder
                                        File localFile = new File(destFolder, new File(name).getName());
                                        InputStream inputStream = null;
                                        try {
                                            // openInputStream may return null, in which case
                                            // nothing is copied and the uri reaches the common
                                            // progress step.
                                            inputStream = mContext.getContentResolver().openInputStream(uri);
                                            if (inputStream != null) {
                                                UtilIO.transfer(inputStream, localFile);
                                                Id sourceId = VFSUnix.createFromFile(mDsUnix.getId(), localFile);

                                                // If the lookup or the image check fails, control
                                                // drops to the common progress step, so progress is
                                                // still published exactly once per uri.
                                                if (DS.get(mDsUnix, sourceId)
                                                        .ifOk(dto -> dtoIsImage(mDsUnix, sourceId)
                                                                .ifOk(imageInfo -> {
                                                                    mContent.addAll(fixDTOParents(Collections.asList(dto)));
                                                                    return Result.none();
                                                                })).isOk()) {
                                                    // Skips the rest of the loop body for this uri,
                                                    // so progress is published here first.
                                                    context.publishProgress(i / count);
                                                    i++;
                                                    continue;
                                                }
                                            }
                                        } finally {
                                            if (inputStream != null) {
                                                inputStream.close();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Catches IOException from the copy or close and any
                                        // runtime error, counting one failure and continuing with
                                        // the next uri.
                                        Log.w(DataSourceIntentContent.class, "failed to retrieve intent content from contentresolver", e);
                                        failureCount.inc();
                                    }
                                } else {
                                    failureCount.inc();
                                }
                            }
                        }
                        break;
                }
                context.publishProgress(i / count);
                i++;
            }

            // The first value is the size of mContent, which includes DTOs added by earlier calls,
            // while the failure count covers only this call.
            return Result.ok(Pair.of(mContent.size(), failureCount.get()));
        });
    }


    /**
     * Tries to decode the stream and return an ImageInfo if the stream contains a valid image which can be decoded
     * @param dataSource Data source where the {@param id} can be found
     * @param id Id where the stream can be resolved
     * @return Result wrapping an ImageInfo if the stream points to a valid image
     */
    public static Result<ImageInfo, DSErr> dtoIsImage(DataSource dataSource, Id id) {
        // Opens the DTO's stream through DS.read and wraps the decoder's ImageInfo; callers treat
        // an ok result as the sign that the data is an image.
        return DS.read(dataSource, id, inputStream -> Result.ok(ImageDecoder.decodeInfo(inputStream)));
    }

    /**
     * Return the display name of a content uri
     * @param uri Content uri
     * @return Display name of the provided uri, Result.Err is returned when fetching the display name failed.
     */
    private Result<String, DSErr> getDisplayNameForUri(Uri uri) {
        // This is the column name of OpenableColumns.DISPLAY_NAME.
        String queryString = "_display_name";
        String[] projection = {queryString};
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                // An empty cursor, a missing column or a null cursor all reach the error below;
                // the cursor is closed in finally before either return.
                if (!cursor.moveToFirst()) {
                    Log.w(DataSourceIntentContent.class, "failed to retrieve img from google photos");
                } else {
                    int index = cursor.getColumnIndex(queryString);
                    if (index >= 0) {
                        return Result.ok(cursor.getString(index));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "could not find DTO for google photos uri"));
    }

    /**
     * Describes the virtual root that fixDTOParents points children at: a directory whose Id is
     * this source's ID with the root path.
     */
    DTO getRootDTO() {
        DTOBuilder dtoBuilder = DTOBuilder.define(getId());
        dtoBuilder.put(DTId.class, new DTId(Id.create(getId(), Path.getRoot())));
        dtoBuilder.put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory));

        return dtoBuilder.create();
    }

    @Override
    public void destroy() {
        // Clearing rather than dropping the list keeps the object usable, so addContent can fill
        // it again afterwards.
        if (mContent != null)
            mContent.clear();
    }

    /**
     * Canonical paths resolve symlinks and "..", so a path such as /sdcard/../data/data/pkg/x is
     * still caught; comparing against base plus a separator keeps a sibling like /data/data/pkg2
     * from matching /data/data/pkg. If either path cannot be resolved, true is returned and the
     * file is rejected, while a null dataDir rejects nothing.
     */
    private boolean isInAppDataDir(File file) {
        String dataDir = mContext.getApplicationInfo().dataDir;
        if (dataDir == null) {
            return false;
        }
        try {
            String base = new File(dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Opens an input-only connection and returns its stream; the caller closes it.
     */
    private static InputStream openURLInputStream(String url) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        urlConnection.setDoOutput(false);
        urlConnection.setDoInput(true);
        return urlConnection.getInputStream();
    }
}
