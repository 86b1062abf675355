/*
 * Registers the device media store as an offline source that asks to be placed at the top. Its
 * data source is built from the stored Android context, and it reports itself reachable without
 * any network or authentication check.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import android.content.Context;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;
import de.brilaro.ds.mediastore.DataSourceMediaStore;

import std.Result;
import std.concurrent.Task;

public class SourceAlbums extends BaseSource<DataSourceMediaStore> {
    public static final String ID = "SourceAlbums";
    private final Context mContext;


    public SourceAlbums(Context context) {
        // Passes the "mediastore" key with the albums label and icon. SourceCameraRoll passes the
        // same key, so both wrap the same kind of data source.
        super("mediastore", R.string.filepicker_adaptersources_albums, R.drawable.mvw_filepicker_albums_enabled);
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
        return 0;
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
        // Completes immediately with true; authCacheProvider is not consulted.
        return Task.create(Result.ok(true));
    }

    @Override
    protected DataSourceMediaStore createDataSource() {
        // Each call builds a new DataSourceMediaStore from mContext.
        return new DataSourceMediaStore(mContext);
    }


}
