/*
 * Wraps the data source of the factory's product resources as a source that the picker hides, that
 * reports itself offline and that has no metadata API.
 */
package de.brilaro.cewe.applib.core.sources;

import com.brilaro.wiz.connector.datasource.WIZDataSource;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.resources.CWResourcesFactory;

/**
 * The product resources (backgrounds, cliparts, ...) as a source; not shown in the picker.
 */
public class SourceCWResources extends BaseSource<WIZDataSource> {
    public static final String ID = "SourceCWResources";

    private final CWResourcesFactory mResources;

    public SourceCWResources(CWResourcesFactory resources) {
        // The data source id is read from the factory's resources once, here, and the source is
        // given no icon (0).
        super(resources.getResources().getId(), R.string.vfs_cwresources, 0);
        mResources = resources;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected WIZDataSource createDataSource() {
        // Hands out whatever the factory's getResources returns, the same call whose id the
        // constructor took, instead of building a new data source.
        return mResources.getResources();
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getPreferredLocation() {
        return 101;
    }

    @Override
    public boolean isOnlineSource() {
        return false;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }
}
