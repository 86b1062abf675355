package de.brilaro.cewe.cmp2.projects.photos;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.photos.CMPPhoto;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.Method;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

/**
 * The customer's photos a project uses (connected media).
 */
public class ProjectPhotosEndpoint extends APIEndpoint {
    public ProjectPhotosEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<List<CMPPhoto>, Err> get() {
        return EndpointCall.create(this, Method.GET).send(CMPPhoto.listFactory());
    }

    /**
     * Connects the photos with the given ids to the project.
     */
    public Result<None, Err> post(@Nonnull String lockId, @Nonnull List<String> photoIds) {
        JSONObject json = new JSONObject();
        json.put("photoIds", new JSONArray(photoIds));
        return EndpointCall.create(this, Method.POST).header(api.HEADER_LOCKID, lockId).json(json).send(NoneReponseFactory.factory());
    }

    /**
     * Disconnects the photos with the given ids (comma separated in the query) from the project.
     */
    public Result<None, Err> delete(@Nonnull String lockId, @Nonnull List<String> photoIds) {
        return EndpointCall.create(this, Method.DELETE).header(api.HEADER_LOCKID, lockId).query("ids", String.join(",", photoIds)).send(NoneReponseFactory.factory());
    }
}
