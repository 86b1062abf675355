/*
 * Builds the resources for the album list and for a single album, and fetches them through
 * PhotosClient. list asks for one page; callers fetch the next page by passing the returned
 * nextPageToken and may join pages with merge.
 */
package de.brilaro.googlephotos.rest.v1;

import de.brilaro.core.collections.Arrays;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.googlephotos.PhotosClient;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nullable;

public class Albums {

    public static ListAlbumsResponse list(PhotosClient photosClient, int pageSize, @Nullable String nextPageToken, boolean excludeNonAppCreatedData) throws GoogleException, InterruptedException {
        // A page size of zero or less becomes 20. excludeNonAppCreatedData is always sent, even
        // when false.
        final URLBuilder resource = new URLBuilder("v1/albums")
                .addQuery("pageSize", pageSize <= 0 ? 20 : pageSize)
                .addQuery("excludeNonAppCreatedData", excludeNonAppCreatedData);
        if (nextPageToken != null) {
            resource.addQuery("pageToken", nextPageToken);
        }
        final ListAlbumsResponse doc = photosClient.request(resource.toString(), ListAlbumsResponse.class);
        // Replacing a missing albums array with an empty one means callers and merge never meet
        // null here.
        if (doc.albums == null) {
            doc.albums = new Album[0];
        }
        return doc;
    }

    public static Album get(PhotosClient photosClient, String id) throws GoogleException, InterruptedException {
        // The id is inserted into the path as given, without escaping.
        return photosClient.request(String.format("v1/albums/%s", id), Album.class);
    }

    public static class ListAlbumsResponse {
        public Album[] albums;
        public String nextPageToken;

        /**
         * Builds a new response with the albums of r after these and the page token of r.
         */
        public ListAlbumsResponse merge(final ListAlbumsResponse r) {
            ListAlbumsResponse tmp = new ListAlbumsResponse();
            // Taking the token of r lets a merged response continue paging from the later page.
            tmp.nextPageToken = r.nextPageToken;
            tmp.albums = Arrays.cow(albums, list -> list.addAll(Arrays.asList(r.albums)));
            return tmp;
        }
    }
}
