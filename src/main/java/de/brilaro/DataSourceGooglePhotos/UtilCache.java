/*
 * Looks up albums and media items by id. It answers from the cache when one is given and holds the
 * id; otherwise it fetches from the service and stores the result in the cache. The auto backup
 * album id gets a newly made album without asking the cache or the service.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.Albums;
import de.brilaro.googlephotos.rest.v1.MediaItem;
import de.brilaro.googlephotos.rest.v1.MediaItems;

/**
 * Lookups by id that ask the cache (if any) first and keep what the service returns.
 */
public final class UtilCache {

    private UtilCache() {
    }

    public static Album getAlbum(PhotosClient client, DataSourceGooglePhotosCache cache, String albumId) throws GoogleException, InterruptedException {
        if (AutoBackup.ALBUM_ID.equals(albumId)) {
            return AutoBackup.makeAutoBackupAlbum();
        }
        Album album = cache == null ? null : cache.getAlbum(albumId);
        if (album == null) {
            album = Albums.get(client, albumId);
            if (cache != null) {
                cache.putAlbum(album);
            }
        }
        return album;
    }

    public static MediaItem getItem(PhotosClient client, DataSourceGooglePhotosCache cache, String itemId) throws GoogleException, InterruptedException {
        // With a null cache every lookup goes to the service. A service failure leaves the method
        // as an exception before anything is cached.
        MediaItem item = cache == null ? null : cache.getItem(itemId);
        if (item == null) {
            item = MediaItems.get(client, itemId);
            if (cache != null) {
                cache.putItem(item);
            }
        }
        return item;
    }
}
