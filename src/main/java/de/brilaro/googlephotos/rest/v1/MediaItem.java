package de.brilaro.googlephotos.rest.v1;

/**
 * A photo or video of the photo library. Its content is served under baseUrl with size options
 * appended.
 */
public class MediaItem {
    public String id;
    public String description;
    public String productUrl;
    public String baseUrl;
    public String mimeType;
    public String filename;
    public MediaMetadata mediaMetadata;

    public static class MediaMetadata {
        /** RFC 3339 time, e.g. 2019-05-04T10:11:12Z. */
        public String creationTime;
        public long width;
        public long height;
    }
}
