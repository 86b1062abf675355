/*
 * Exposes the media store as an offline source whose starting folder is a camera folder rather
 * than the store's root. getRootDirectory queries the children of the store's empty root Id, then
 * asks tryFindRootInDtos to pick a folder named Camera, DCIM or pictures. The first pass accepts
 * only paths under the public DCIM directory, and the second pass accepts any path. The chosen Id
 * is cached in mRootDirectory, which tryFindRootInDtos writes directly. The base-class root is the
 * fallback when nothing matches.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import android.content.Context;
import android.os.Environment;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.ds.mediastore.DataSourceMediaStore;

import java.io.File;
import java.util.List;

import std.Result;
import std.concurrent.Task;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLocalFile;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterIdChildren;

public class SourceCameraRoll extends BaseSource<DataSourceMediaStore> {
    public static final String ID = "SourceCameraRoll";
    private final Context mContext;
    /**
     * Cached root Id. It stays null until getRootDirectory resolves it through tryFindRootInDtos
     * or the base-class fallback.
     */
    private Id mRootDirectory = null;

    public SourceCameraRoll(Context context) {
        super("mediastore", R.string.filepicker_adaptersources_cameraroll, R.drawable.mvw_filepicker_cameraroll_enabled);
        mContext = context;
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * @return 0=top, 1=middle, 2= bottom
     */
    @Override
    public int getPreferredLocation() {
        return 1;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return true;
    }

    @Override
    public boolean isOnlineSource() {
        return false;
    }

    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authCacheProvider) {
        return Task.create(Result.ok(true));
    }

    @Override
    protected DataSourceMediaStore createDataSource() {
        return new DataSourceMediaStore(mContext);
    }

    @Override
    public Id getRootDirectory() {
        // The fallback below also fills the field, so only the first call queries, unless the base
        // class returned null.
        if (mRootDirectory != null)
            return mRootDirectory;

        // Runs without isolation and selects the id, display name and local file of the children
        // of the store's empty root Id.
        Result<List<DTO>, DSErr> dtos = getDataSource().execute(DataSource.IsolationLevel.None, new DataSourceTransaction.Code<List<DTO>>() {
            @Override
            public Result<List<DTO>, DSErr> run(DataSourceTransaction transaction) {
                //ignoring hierarchical data isolation
                DSQuery.Query query = Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.select(
                        DTId.class,
                        DTDisplayName.class,
                        DTLocalFile.class),
                        Id.createEmpty(getDataSource().getId()));


                // An error result is passed through unchanged; below, a failed query skips
                // straight to the base-class fallback.
                return DS.query(getDataSource(), query);

            }
        });

        // we prefer folders inside DCIM, then anywhere; if nothing is found, the root of the data source is used
        if (dtos.isOk()) {
            List<DTO> list = dtos.get();


            // The first pass requires the local path to contain the DCIM path. If it finds
            // nothing, the second pass with null drops that requirement.
            if (!tryFindRootInDtos(list, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))) {
                tryFindRootInDtos(list, null);
            }
        }

        // Reached when the query failed or neither pass found a match.
        if (mRootDirectory == null) {
            mRootDirectory = super.getRootDirectory();
        }
        return mRootDirectory;
    }

    /**
     * Tries three names in priority order: exact "Camera", exact "DCIM", then "pictures" in any
     * case. Each loop runs only while mRootDirectory is still null, and within a loop the first
     * match in list order wins. With a non-null dcimDir, a match also needs a DTLocalFile whose
     * path contains dcimDir's path; a Camera folder inside DCIM qualifies, but one elsewhere does
     * not. Returns true whenever mRootDirectory is set, even if it was set before the call.
     */
    private boolean tryFindRootInDtos(List<DTO> list, File dcimDir) {
        if (mRootDirectory == null) {//try find Camera first
            for (DTO dto : list) {
                //first: find special paths
                if (dto.get(DTDisplayName.class).get().equals("Camera")) {
                    // A null dcimDir accepts any location.
                    if (dcimDir == null ||(dto.get(DTLocalFile.class, null) != null && dto.get(DTLocalFile.class, null).getPath().contains(dcimDir.getPath()))) {
                        mRootDirectory = dto.get(DTId.class).get();
                        break;
                    }
                }
            }
        }
        if (mRootDirectory == null) {
            //second: find best camera path
            for (DTO dto : list) {
                if (dto.get(DTDisplayName.class).get().equals("DCIM")) {

                    if (dcimDir == null ||(dto.get(DTLocalFile.class, null) != null && dto.get(DTLocalFile.class, null).getPath().contains(dcimDir.getPath()))) {
                        mRootDirectory = dto.get(DTId.class).get();
                        break;
                    }
                }
            }
        }

        if (mRootDirectory == null) {
            //third: find best pictures path
            for (DTO dto : list) {
                // Lowercased before comparing, so Pictures and PICTURES also match, unlike the
                // case-sensitive passes above.
                if (dto.get(DTDisplayName.class).get().toLowerCase().equals("pictures")) {
                    if (dcimDir == null ||(dto.get(DTLocalFile.class, null) != null && dto.get(DTLocalFile.class, null).getPath().contains(dcimDir.getPath()))) {
                        mRootDirectory = dto.get(DTId.class).get();
                        break;
                    }
                }
            }
        }
        return mRootDirectory != null;
    }


}
