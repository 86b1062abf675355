package de.brilaro.googlephotos.rest.v1;

/**
 * An album of the photo library.
 */
public class Album {
    public String id;
    public String title;
    public String productUrl;
    /** -1 when the service gives no count. */
    public long mediaItemsCount = -1;
    public String coverPhotoBaseUrl;
    public String coverPhotoMediaItemId;
}
