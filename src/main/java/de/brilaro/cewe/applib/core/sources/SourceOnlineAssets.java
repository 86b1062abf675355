/*
 * Exposes the design content of the online assets client as a hidden source that reports itself
 * online with a metadata API. Its root folder is built from a category id and a product type that
 * the setters store.
 */
package de.brilaro.cewe.applib.core.sources;

import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.ds.onlineassets.CWClient;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;

import std.datasource.abstractions.dao.Id;

/**
 * The downloadable design content (online assets) as a source; not shown in the picker. Its root
 * is the folder of a design category for a product type.
 */
public class SourceOnlineAssets extends BaseSource<DataSourceOnlineAssets> {
    public static final String ID = "SourceOnlineAssets";

    private final CWClient mClient;
    /**
     * Both of these change through the setters and stay null until those run. getRootDirectory
     * reads them on each call, so they must be set before the root is asked for.
     */
    private String         mProductType;
    private String         mCategoryId;

    public SourceOnlineAssets(CWClient client) {
        super(DataSourceOnlineAssets.ID, R.string.vfs_onlineassets, 0);
        mClient = client;
    }

    public void setProductType(String productType) {
        mProductType = productType;
    }

    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
    }

    @Override
    public Id getRootDirectory() {
        // The segments go category first, then product type. For example, category c1 and type t2
        // give an id of this data source with the segments c1 and t2.
        return Id.create(getDataSource().getId(), mCategoryId, mProductType);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected DataSourceOnlineAssets createDataSource() {
        // Passes the client given to the constructor on to the data source.
        return new DataSourceOnlineAssets(mClient);
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public int getPreferredLocation() {
        return 100;
    }

    @Override
    public boolean isOnlineSource() {
        return true;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return true;
    }
}
