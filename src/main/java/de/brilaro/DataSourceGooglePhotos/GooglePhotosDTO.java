/*
 * Maps ids of the photo library to DTO entries by segment count: no segment is the root folder,
 * one is an album, and two are a media item inside an album. Single lookups go through UtilCache
 * with the given cache, while listings hand the work to the album or media item iterators. Album
 * and item records become DTOs with id, parent, type, display name, last change time and revision.
 * Items also carry an image, video or other mime category.
 */
package de.brilaro.DataSourceGooglePhotos;

import de.brilaro.DataSourceGooglePhotos.iterators.AlbumsIterator;
import de.brilaro.DataSourceGooglePhotos.iterators.MediaItemsIterator;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.google.exceptions.StatusException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.googlephotos.rest.v1.Album;
import de.brilaro.googlephotos.rest.v1.MediaItem;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.DTRevision;
import std.datasource.abstractions.dao.Id;

/**
 * The entries of the data source: the root (no segment) holds the albums (one segment: album id),
 * an album holds its media items (two segments: album id, item id).
 */
public final class GooglePhotosDTO {

    private GooglePhotosDTO() {
    }

    public static DTO getSingleDto(PhotosClient client, Id id, DataSourceGooglePhotosCache cache) throws GoogleException, InterruptedException {
        switch (id.getSegmentCount()) {
            case 0:
                // The root has no record behind it, so it is built with an empty name, last change
                // 0 and an empty revision.
                return DTO.define(DataSourceGooglePhotos.ID)
                        .put(DTId.class, new DTId(id))
                        .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                        .put(DTDisplayName.class, new DTDisplayName(""))
                        .put(DTLastMod.class, new DTLastMod(0L))
                        .put(DTRevision.class, new DTRevision(""))
                        .create();
            case 1:
                return toDto(UtilCache.getAlbum(client, cache, id.getSegment(0)));
            case 2:
                // The item is looked up by its own id alone; the album segment is only copied into
                // the ids built from it.
                return toDto(id.getSegment(0), UtilCache.getItem(client, cache, id.getSegment(1)));
            default:
                // Ids with more than two segments are reported as not found through a 404 status.
                throw new StatusException(HttpURLConnection.HTTP_NOT_FOUND, null);
        }
    }

    public static Iterator<DTO> getDtoIterator(PhotosClient client, Id parentId, DataSourceGooglePhotosCache cache) {
        switch (parentId.getSegmentCount()) {
            case 0:
                return new AlbumsIterator(client, cache);
            case 1:
                return new MediaItemsIterator(client, cache, parentId.getSegment(0));
            default:
                // A media item or any deeper id lists no children.
                return DS.iteratorFrom(new ArrayList<DTO>());
        }
    }

    public static DTO toDto(Album album) {
        return DTO.define(DataSourceGooglePhotos.ID)
                .put(DTId.class, new DTId(Id.create(DataSourceGooglePhotos.ID, album.id)))
                .put(DTParentId.class, new DTParentId(Id.createEmpty(DataSourceGooglePhotos.ID)))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Directory))
                .put(DTDisplayName.class, new DTDisplayName(album.title == null ? "" : album.title))
                .put(DTLastMod.class, new DTLastMod(0L))
                .put(DTRevision.class, new DTRevision(String.valueOf(album.mediaItemsCount)))
                .create();
    }

    public static DTO toDto(String albumId, MediaItem item) {
        // A null mime type becomes empty, so the prefix checks below fall through to Other.
        String mime = item.mimeType == null ? "" : item.mimeType;
        return DTO.define(DataSourceGooglePhotos.ID)
                .put(DTId.class, new DTId(Id.create(DataSourceGooglePhotos.ID, albumId, item.id)))
                .put(DTParentId.class, new DTParentId(Id.create(DataSourceGooglePhotos.ID, albumId)))
                .put(DTEntryType.class, new DTEntryType(DTEntryType.EntryType.Regular))
                .put(DTDisplayName.class, new DTDisplayName(item.filename == null ? item.id : item.filename))
                .put(DTLastMod.class, new DTLastMod(parseTime(item.mediaMetadata == null ? null : item.mediaMetadata.creationTime)))
                // media items do not change: the id is the revision
                .put(DTRevision.class, new DTRevision(item.id))
                .put(DTMimeType.class, new DTMimeType(mime.startsWith("image/") ? DTMimeType.MimeType.Image
                        : mime.startsWith("video/") ? DTMimeType.MimeType.Video : DTMimeType.MimeType.Other))
                .create();
    }

    /**
     * RFC 3339 UTC time (with or without fractions of a second) in milliseconds, 0 when missing or
     * unreadable.
     */
    static long parseTime(String time) {
        if (time == null) {
            return 0L;
        }
        // Only whole seconds are parsed here: DateFormat.parse reads the leading text and ignores
        // the rest, so the fraction and the zone suffix are skipped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long ms = format.parse(time).getTime();
            int dot = time.indexOf('.');
            if (dot > 0) {
                // Digits after the dot are cut at the first non-digit, padded with zeros and cut
                // to three: a fraction of 5Z adds 500 ms, and 123456Z adds 123.
                String frac = (time.substring(dot + 1).replaceAll("[^0-9].*", "") + "000").substring(0, 3);
                ms += Integer.parseInt(frac);
            }
            return ms;
        } catch (ParseException | NumberFormatException e) {
            return 0L;
        }
    }
}
