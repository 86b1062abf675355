/*
 * Reads photo events as CMPAlbum values. get lists all events with a GET on this path, or fetches
 * one event by id as an extra path segment. allPhotos builds a child endpoint whose get lists that
 * event's photos as CMPPhoto values. Every call returns the parsed value or the error in a Result.
 */
package de.brilaro.cewe.cmp2.photoEvents;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.photoAlbums.CMPAlbum;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.httpclient.Method;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Result;

/**
 * Photo events: the groups the service sorts the customer's photos into (read as albums).
 */
public class PhotoEventsEndpoint extends APIEndpoint {
    public PhotoEventsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<List<CMPAlbum>, Err> get() {
        return EndpointCall.create(this, Method.GET).send(CMPAlbum.listFactory());
    }

    public Result<CMPAlbum, Err> get(@Nonnull String id) {
        return EndpointCall.create(this, Method.GET, id).send(CMPAlbum.factory());
    }

    /**
     * The photos of one event.
     */
    public AllPhotosEndpoint allPhotos(@Nonnull String id) {
        // Each call makes a new endpoint object, with the id and "allPhotos" as two path segments
        // below this one, so the list is read from …/<id>/allPhotos.
        return new AllPhotosEndpoint(api, this, id, "allPhotos");
    }

    public static class AllPhotosEndpoint extends APIEndpoint {
        public AllPhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
            super(api, parent, path);
        }

        public Result<List<CMPPhoto>, Err> get() {
            return EndpointCall.create(this, Method.GET).send(CMPPhoto.listFactory());
        }
    }
}
