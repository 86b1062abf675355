/*
 * Offers Google Photos as a picture source through the OAuth login of AbsServiceApiSource, with
 * the client built from the ServiceApiResource and no extra client settings.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.DataSourceGooglePhotos.DataSourceGooglePhotos;
import de.brilaro.cewe.xtci.model.ServiceApiResource;

/**
 * Google Photos as a picture source (it took over the online albums service).
 */
public class SourceGooglePhotos extends AbsServiceApiSource<DataSourceGooglePhotos> {
    /**
     * The source id is "google", unlike the class-name ids of the other sources. The data source
     * id comes from DataSourceGooglePhotos.ID.
     */
    public static final String ID = "google";

    public SourceGooglePhotos(Context context, ServiceApiResource serviceApiResource) {
        super(context, serviceApiResource, DataSourceGooglePhotos.ID, R.string.vfs_google_photos, R.drawable.vfs_google_photos);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected DataSourceGooglePhotos createDataSource() {
        return new DataSourceGooglePhotos();
    }

    @Override
    public int getPreferredLocation() {
        // The same value 5 as SourcePicasa returns.
        return 5;
    }
}
