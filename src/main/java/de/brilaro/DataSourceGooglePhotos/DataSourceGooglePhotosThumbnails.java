/*
 * Serves thumbnails by turning a requested width and height into one square box size and reading
 * the item through the shared reader path. The URL it builds asks the service to scale the item
 * into that box.
 */
package de.brilaro.DataSourceGooglePhotos;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSImageThumbnails;

/**
 * Thumbnails of media items, scaled by the service into a square box; the mapping id is the box
 * size.
 */
public class DataSourceGooglePhotosThumbnails implements DSImageThumbnails {
    private final DataSourceGooglePhotos dataSource;

    public DataSourceGooglePhotosThumbnails(DataSourceGooglePhotos dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Optional<ThumbnailMapping> mapSize(int width, int height) {
        // The larger side sets the box, so 200 by 120 gives box 200; if both sides are zero or
        // negative there is no mapping.
        int box = Math.max(width, height);
        return box > 0 ? Optional.some(ThumbnailMapping.createWithId(box)) : Optional.<ThumbnailMapping>none();
    }

    @Override
    public <Res> Result<Res, DSErr> read(Id id, ThumbnailMapping thumbnailMapping, ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException> func) {
        final int box = thumbnailMapping.getId();
        return DataSourceGooglePhotosReader.readItem(dataSource, id, item -> item.baseUrl + "=w" + box + "-h" + box, func);
    }
}
