/*
 * Offers the online albums service as a picture source through the OAuth login of
 * AbsServiceApiSource, with no extra client settings.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.ds.picasa.DataSourcePicasa;

/**
 * The online albums service as a picture source.
 */
public class SourcePicasa extends AbsServiceApiSource<DataSourcePicasa> {
    public static final String ID = "SourcePicasa";

    public SourcePicasa(Context context, ServiceApiResource serviceApiResource) {
        super(context, serviceApiResource, DataSourcePicasa.ID, R.string.vfs_picasa, R.drawable.vfs_picasa);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected DataSourcePicasa createDataSource() {
        // Builds a new DataSourcePicasa on each call.
        return new DataSourcePicasa();
    }

    @Override
    public int getPreferredLocation() {
        // The same value 5 as SourceGooglePhotos, so the two sources share it.
        return 5;
    }
}
