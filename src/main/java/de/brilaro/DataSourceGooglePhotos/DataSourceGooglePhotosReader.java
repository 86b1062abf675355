package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSIdRead;

/**
 * Reads the original content of a media item (id: album id, item id).
 */
public class DataSourceGooglePhotosReader implements DSIdRead {
    private final DataSourceGooglePhotos dataSource;

    public DataSourceGooglePhotosReader(DataSourceGooglePhotos dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public <Res> Result<Res, DSErr> read(Id id, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
        // photos with their metadata, videos as video bytes
        return readItem(dataSource, id, item -> item.baseUrl + (item.mimeType != null && item.mimeType.startsWith("video/") ? "=dv" : "=d"), func);
    }

    interface UrlOfItem {
        String apply(MediaItem item);
    }

    /**
     * Looks the item up and streams the content at the URL that urlOfItem makes of it.
     */
    static <Res> Result<Res, DSErr> readItem(DataSourceGooglePhotos dataSource, Id id, UrlOfItem urlOfItem, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
        PhotosClient client = dataSource.getPhotosClient();
        if (client == null) {
            return Result.err(ExceptionMapper.createAuthDenied(null));
        }
        if (id.getSegmentCount() != 2) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "not a media item: " + id));
        }
        try {
            MediaItem item = UtilCache.getItem(client, dataSource.getCache(), id.getSegment(1));
            return client.download(urlOfItem.apply(item), func::apply);
        } catch (Exception e) {
            return Result.err(ExceptionMapper.mapException(e));
        }
    }
}
