/*
 * Offers the cloud drive as a picture source that signs in through the OAuth login of
 * AbsServiceApiSource. It only adds the scope that the sign-in asks for, picked by a flag fixed at
 * construction.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.ds.acd.DataSourceACD;

import java.util.Map;

/**
 * The cloud drive as a picture source.
 */
public class SourceAmazonCloudDrive extends AbsServiceApiSource<DataSourceACD> {
    /**
     * The id of the source itself. The data source is named by DataSourceACD.ID, which goes to the
     * base constructor.
     */
    public static final String ID = "SourceAmazonCloudDrive";

    private final boolean mImagesOnly;

    /**
     * @param imagesOnly whether the sign-in asks to read images only (else all files)
     */
    public SourceAmazonCloudDrive(Context context, ServiceApiResource serviceApiResource, boolean imagesOnly) {
        super(context, serviceApiResource, DataSourceACD.ID, R.string.vfs_acd, R.drawable.vfs_acd);
        mImagesOnly = imagesOnly;
    }

    @Override
    protected Map<String, String> getClientExtra() {
        // The base returns a new TreeMap on each call, so adding the scope changes no other
        // client's settings. A true flag gives clouddrive:read_image.
        Map<String, String> extra = super.getClientExtra();
        extra.put("scope", mImagesOnly ? "clouddrive:read_image" : "clouddrive:read_all");
        return extra;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected DataSourceACD createDataSource() {
        return new DataSourceACD();
    }

    @Override
    public int getPreferredLocation() {
        return 6;
    }
}
