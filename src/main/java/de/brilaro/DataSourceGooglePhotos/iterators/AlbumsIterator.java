/*
 * Pages through the account's albums on demand and presents them as a cursor of DTOs for the data
 * source. grow fetches one page of up to pageSize albums using the token of the accumulated
 * response, stores each album in the cache when one is given, and folds the page into
 * mergedResponse. The first page also gets a synthetic auto-backup album at index 0. fetchUpTo and
 * move hand control to UtilIterators, which calls back into grow, itemCount and nextPageToken
 * while this object keeps currentIndex and mergedResponse.
 */
package de.brilaro.DataSourceGooglePhotos.iterators;

import de.brilaro.DataSourceGooglePhotos.AutoBackup;
import de.brilaro.DataSourceGooglePhotos.DataSourceGooglePhotosCache;
import de.brilaro.DataSourceGooglePhotos.ExceptionMapper;
import de.brilaro.DataSourceGooglePhotos.GooglePhotosDTO;
import de.brilaro.core.collections.Arrays;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Albums;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public class AlbumsIterator implements Iterator<DTO>, UtilIterators.FetchUpToFuns<de.brilaro.googlephotos.rest.v1.Albums.ListAlbumsResponse>, UtilIterators.MoveAccessFuns {
    /**
     * Albums requested per list call; static, so every instance shares it.
     */
    static int pageSize = 50;
    /**
     * -1 places the cursor before the first album, so getCurrent reports NoData until move
     * advances it.
     */
    int currentIndex = -1;
    /**
     * Holds every page fetched so far; null means nothing is loaded yet, which grow uses to decide
     * whether to insert the auto-backup album.
     */
    Albums.ListAlbumsResponse mergedResponse = null;
    PhotosClient client;
    DataSourceGooglePhotosCache cache;

    public AlbumsIterator(PhotosClient client, DataSourceGooglePhotosCache cache) {
        this.client = client;
        this.cache = cache;
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if (mergedResponse == null) {
            return Result.ok(1l);
        } //we at least have 1
        // Counts loaded albums, the auto-backup entry included, plus one; e.g. 51 loaded gives a
        // hint of 52.
        return Result.ok(1l + mergedResponse.albums.length);
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        // Covers both the unloaded state and an index outside the loaded range, so callers get
        // NoData instead of an exception.
        if (mergedResponse == null || currentIndex < 0 || currentIndex >= mergedResponse.albums.length) {
            return Result.err(new DSErr(DSErr.DSErrType.NoData));
        }
        return Result.ok(GooglePhotosDTO.toDto(mergedResponse.albums[currentIndex]));
    }


    @Override
    public int itemCount() {
        return mergedResponse == null ? 0 : mergedResponse.albums.length;
    }

    @Override
    public String nextPageToken() {
        return mergedResponse == null ? null : mergedResponse.nextPageToken;
    }

    @Override
    public Albums.ListAlbumsResponse grow() throws GoogleException, InterruptedException {
        // A null token asks for the first page; after that the merged response's token continues
        // where the last page ended.
        final Albums.ListAlbumsResponse newStuff = Albums.list(client, pageSize, mergedResponse == null ? null : mergedResponse.nextPageToken, false);
        if (cache != null) {
            for (de.brilaro.googlephotos.rest.v1.Album dto : newStuff.albums) {
                cache.putAlbum(dto);
            }
        }
        if (mergedResponse == null) {
            mergedResponse = newStuff;
            // The lambda inserts the auto-backup album before the first real album, so every real
            // album's index is shifted by one.
            mergedResponse.albums = Arrays.cow(mergedResponse.albums, list -> {
                list.add(0, AutoBackup.makeAutoBackupAlbum());

            });
        } else {
            mergedResponse = mergedResponse.merge(newStuff);
        }
        return mergedResponse;
    }

    @Override
    public boolean fetchUpTo(int cnt) throws InterruptedException, GoogleException {
        return UtilIterators.fetchEntriesUpTo(client, cnt, mergedResponse, pageSize, this);
    }

    @Override
    public Result<Long, DSErr> move(long cnt) {
        final int oldIndex = currentIndex;
        try {
            currentIndex = UtilIterators.moveToIndex(currentIndex, cnt, this);
            // The distance is derived from the indices before and after the helper call; e.g.
            // moving from -1 to 4 reports 5.
            return Result.ok(1L * (currentIndex - oldIndex));
        } catch (Exception e) {
            return Result.err(ExceptionMapper.mapException(e));
        }
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        // Starts a fresh iterator on the same client and cache, dropping loaded pages and the
        // cursor position.
        return Result.ok(new AlbumsIterator(client, cache));
    }

}
