/*
 * Exposes the local file system as an offline source that asks to be placed at the bottom. It is
 * backed by a VFSUnix over the SD-card children provider, has no metadata API and is reported
 * reachable without any check.
 */
package de.brilaro.android.sourcemanager.BaseSources;

import de.brilaro.android.sourcemanager.AuthCacheProvider;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.R;

import std.Result;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.ProviderLocalChildrenSDCard;
import std.datasource.implementations.VFSUnix;

public class SourceExplorer extends BaseSource<VFSUnix> {
    public static final String ID = "SourceExplorer";

    public SourceExplorer() {
        // Uses the "local-fs" key rather than "mediastore", so it is a different data source kind
        // from the albums and camera roll sources.
        super("local-fs", R.string.filepicker_adaptersources_explorer,R.drawable.mvw_filepicker_explorer);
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
        return 2;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }

    @Override
    public boolean isOnlineSource() {
        return false;
    }

    @Override
    public Task<Boolean> isOnlineInternal(AuthCacheProvider authCacheProvider) {
        // Completes immediately with true; authCacheProvider is ignored.
        return Task.create(Result.ok(true));
    }

    @Override
    protected VFSUnix createDataSource() {
        // Each call builds a fresh VFSUnix over a new ProviderLocalChildrenSDCard.
        return new VFSUnix(new ProviderLocalChildrenSDCard());
    }

    @Override
    public Id getRootDirectory() {
        // Only delegates, so the root is whatever the base class resolves for this data source.
        return super.getRootDirectory();
    }
}
