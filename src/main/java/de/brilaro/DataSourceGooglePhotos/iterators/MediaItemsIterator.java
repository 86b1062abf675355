/*
 * Pages through the media items of one album, or of the whole library for the auto-backup id, and
 * exposes them as a cursor of DTOs. grow searches for the next page with the token of the
 * accumulated response, caches each item when a cache is present, and merges the page in.
 * UtilIterators drives fetching and movement through the FetchUpToFuns and MoveAccessFuns
 * callbacks, reading itemCount and nextPageToken and calling grow. The album record itself is
 * loaded lazily, once, and is only used for the size hint.
 */
package de.brilaro.DataSourceGooglePhotos.iterators;

import de.brilaro.DataSourceGooglePhotos.DataSourceGooglePhotosCache;
import de.brilaro.DataSourceGooglePhotos.ExceptionMapper;
import de.brilaro.DataSourceGooglePhotos.GooglePhotosDTO;
import de.brilaro.DataSourceGooglePhotos.UtilCache;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.MediaItems;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * Iterator for all items in an album. In case of an empty album it will include one element to display a progress
 */
public class MediaItemsIterator implements Iterator<DTO>,UtilIterators.MoveAccessFuns, UtilIterators.FetchUpToFuns<de.brilaro.googlephotos.rest.v1.MediaItems.SearchMediaItemsResponse> {
    /**
     * Items requested per search call.
     */
    int pageSize = 100;
    int currentIndex = -1;
    MediaItems.SearchMediaItemsResponse mergedResponse = null;
    /**
     * Filled on first use by getAlbum and kept for the lifetime of the iterator.
     */
    Album album = null;
    PhotosClient client;
    String albumId;
    DataSourceGooglePhotosCache cache;

    public MediaItemsIterator(PhotosClient client, DataSourceGooglePhotosCache cache, String albumId) {
        this.client = client;
        this.albumId = albumId;
        this.cache = cache;
    }

    Album getAlbum()throws GoogleException, InterruptedException {
        if (album == null) {
            // Resolved through UtilCache; if that throws, album stays null and the next call tries
            // again.
            album = UtilCache.getAlbum(client,cache,albumId);
        }
        return album;
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        try {
            // A non-negative album count is returned as is; with a negative count and 30 items
            // loaded the hint is 31, and with nothing loaded it is 1.
            final Album album = getAlbum();
            //fall back to the loaded items if the album has no count
            return Result.ok(album.mediaItemsCount >= 0 ? album.mediaItemsCount : (1l * (mergedResponse != null ? 1 + mergedResponse.mediaItems.length : 1)));
        } catch (Exception e) {
            // Lookup failures, interruption included, become a DSErr instead of escaping the
            // method.
            return Result.err(ExceptionMapper.mapException(e));
        }
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        // itemCount is zero while nothing is loaded, so this check also keeps the null
        // mergedResponse below from being read.
        if (currentIndex < 0 || currentIndex >= itemCount()) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        // Each item is converted together with the album id it was listed under.
        return Result.ok(GooglePhotosDTO.toDto(albumId, mergedResponse.mediaItems[currentIndex]));
    }

    @Override
    public Result<Long, DSErr> move(long cnt) {
        final int oldIndex = currentIndex;
        try {
            currentIndex = UtilIterators.moveToIndex(currentIndex, cnt, this);
            // The distance is derived from the indices before and after the helper call; e.g. from
            // 2 to 7 reports 5.
            return Result.ok(1L * (currentIndex - oldIndex));
        } catch (Exception e) {
            return Result.err(ExceptionMapper.mapException(e));
        }
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        // A fresh iterator re-reads the album and all pages from the start.
        return Result.ok(new MediaItemsIterator(client,cache,albumId));
    }

    @Override
    public boolean fetchUpTo(int cnt) throws InterruptedException, GoogleException {
        return UtilIterators.fetchEntriesUpTo(client, cnt, mergedResponse, pageSize, this);
    }

    @Override
    public int itemCount() {
        return mergedResponse == null ? 0 : mergedResponse.mediaItems.length;
    }

    @Override
    public String nextPageToken() {
        return mergedResponse == null ? null : mergedResponse.nextPageToken;
    }

    @Override
    public MediaItems.SearchMediaItemsResponse grow() throws GoogleException, InterruptedException {
        //AlbumId is intentionally null for the auto backup album to fetch the raw stream
        final String tmpAlbumId = albumId!=null && albumId.equals("%%auto-backup%%") ? null : albumId;
        // nextPageToken() is null before the first page, so the first search starts at the
        // beginning.
        final MediaItems.SearchMediaItemsResponse newStuff = MediaItems.search(client, tmpAlbumId, pageSize, nextPageToken());
        // Each item of the new page is written into the cache before merging, when a cache was
        // supplied.
        if (cache != null) {
            for (de.brilaro.googlephotos.rest.v1.MediaItem dto : newStuff.mediaItems) {
                cache.putItem(dto);
            }
        }
        if (mergedResponse == null) {
            mergedResponse = newStuff;
        } else {
            // Later pages are merged into the accumulated response, whose token feeds the next
            // grow call.
            mergedResponse = mergedResponse.merge(newStuff);
        }
        return mergedResponse;
    }
}
