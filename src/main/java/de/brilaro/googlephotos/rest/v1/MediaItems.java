/*
 * Static helpers for the Photos REST media item endpoints, sent through PhotosClient. search
 * issues one page of an album query and get fetches a single item by id.
 * SearchMediaItemsResponse.merge joins pages.
 */
package de.brilaro.googlephotos.rest.v1;

import de.brilaro.core.collections.Arrays;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;

import javax.annotation.Nullable;

public class MediaItems {


    public static SearchMediaItemsResponse search(PhotosClient photosClient, String albumId, int pageSize, @Nullable String nextPageToken) throws GoogleException, InterruptedException {
        final SearchMediaItemsQuery q = new SearchMediaItemsQuery();
        q.albumId = albumId;
        // A zero or negative page size falls back to 20, so search(client, id, 0, null) asks for
        // 20 items.
        q.pageSize = pageSize <= 0 ? 20 : pageSize;
        q.pageToken = nextPageToken;

        final String resource = "v1/mediaItems:search";
        final SearchMediaItemsResponse doc = photosClient.request(resource, SearchMediaItemsResponse.class, q);
        // An absent list is replaced by an empty array so callers and merge can iterate without
        // null checks.
        if(doc.mediaItems == null){
            doc.mediaItems = new MediaItem[0];
        }
        return doc;
    }

    public static class SearchMediaItemsResponse {
        public MediaItem[] mediaItems;
        public String nextPageToken;

        /**
         * Returns a new response whose items are this response's items followed by r's, and whose
         * token is r's, the later page; neither input is changed.
         */
        public SearchMediaItemsResponse merge(final SearchMediaItemsResponse r) {
            SearchMediaItemsResponse tmp = new SearchMediaItemsResponse();
            tmp.nextPageToken = r.nextPageToken;
            tmp.mediaItems = Arrays.cow(mediaItems,list->list.addAll(Arrays.asList(r.mediaItems)));
            return tmp;
        }
    }

    public static MediaItem get(PhotosClient photosClient, String id) throws GoogleException, InterruptedException {
        // The id is placed into the path as given, with no escaping.
        final String resource = String.format("v1/mediaItems/%s", id);
        return photosClient.request(resource, MediaItem.class);
    }

    protected static class SearchMediaItemsQuery {
        String albumId;
        int pageSize;
        String pageToken;
    }
}
