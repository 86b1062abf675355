package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.core.log.Log;
import de.brilaro.googlephotos.PhotosClient;

import java.io.IOException;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourceTransaction;

/**
 * The data source of the online photo library ("google"). Transactions are served by
 * {@link DataSourceGooglePhotosTransaction}; the REST client exists once a token was handed to the
 * authenticator.
 */
public class DataSourceGooglePhotos implements DataSource {
    public static final String ID = "google";

    private volatile PhotosClient mPhotosClient;
    private DataSourceGooglePhotosCache mCache;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public <T> Result<T, DSErr> execute(IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> function) {
        return function.apply(new DataSourceGooglePhotosTransaction(this));
    }

    /**
     * The client of the signed-in account, null when no one is signed in.
     */
    public PhotosClient getPhotosClient() {
        return mPhotosClient;
    }

    void setPhotosClient(PhotosClient photosClient) {
        mPhotosClient = photosClient;
    }

    /**
     * The disk cache, made on first use; null when it cannot be made.
     */
    public synchronized DataSourceGooglePhotosCache getCache() {
        if (mCache == null) {
            try {
                mCache = new DataSourceGooglePhotosCache();
            } catch (IOException e) {
                Log.e(getClass(), e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return mCache;
    }
}
