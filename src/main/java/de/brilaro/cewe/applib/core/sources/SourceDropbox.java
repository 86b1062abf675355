/*
 * Offers the file hosting service as a picture source. Its sign-in, settings view and logout come
 * from AbsServiceApiSource with the client built from the ServiceApiResource, and it adds no extra
 * client settings.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.ds.dropbox.DataSourceDropbox;

/**
 * The file hosting service as a picture source.
 */
public class SourceDropbox extends AbsServiceApiSource<DataSourceDropbox> {
    public static final String ID = "SourceDropbox";

    public SourceDropbox(Context context, ServiceApiResource serviceApiResource) {
        super(context, serviceApiResource, DataSourceDropbox.ID, R.string.vfs_dropbox, R.drawable.vfs_dropbox);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected DataSourceDropbox createDataSource() {
        // Builds a fresh DataSourceDropbox on each call.
        return new DataSourceDropbox();
    }

    @Override
    public int getPreferredLocation() {
        return 4;
    }
}
