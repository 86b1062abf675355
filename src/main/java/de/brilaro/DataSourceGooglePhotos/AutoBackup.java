package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.googlephotos.rest.v1.Album;

/**
 * The album of all media items of the library (the raw stream), which the service itself does not
 * list as an album.
 */
public final class AutoBackup {
    public static final String ALBUM_ID = "%%auto-backup%%";

    private AutoBackup() {
    }

    public static Album makeAutoBackupAlbum() {
        Album album = new Album();
        album.id = ALBUM_ID;
        album.title = "Auto Backup";
        return album;
    }
}
