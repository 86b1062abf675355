/*
 * Maps the project resource. get lists projects or fetches one by id. post creates a project. put
 * and delete change or remove one by id and send the lock id in the API's lock-id header. The
 * other methods build child endpoints at <id>/lockHint, files, photos and previews. Each call
 * returns the parsed CMPProject, list or None, or the error.
 */
package de.brilaro.cewe.cmp2.projects;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.EndpointCall;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.files.ProjectFilesEndpoint;
import de.brilaro.cewe.cmp2.projects.lockHint.ProjectLockHintEndpoint;
import de.brilaro.cewe.cmp2.projects.photos.ProjectPhotosEndpoint;
import de.brilaro.cewe.cmp2.projects.previews.PreviewsEndpoint;
import de.brilaro.httpclient.Method;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

/**
 * The customer's projects. Changing calls (put, delete, and those of files, photos and previews)
 * need the lock id of a lock taken through lockHint.
 */
public class ProjectsEndpoint extends APIEndpoint {
    public ProjectsEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... path) {
        super(api, parent, path);
    }

    public Result<List<CMPProject>, Err> get() {
        return EndpointCall.create(this, Method.GET).send(CMPProject.listFactory());
    }

    public Result<CMPProject, Err> get(@Nonnull String id) {
        return EndpointCall.create(this, Method.GET, id).send(CMPProject.factory());
    }

    /**
     * Creates a project; it comes back locked with the lock hint of the new project.
     */
    public Result<CMPProject, Err> post(@Nonnull CMPNewProject project) {
        return EndpointCall.create(this, Method.POST).json(project.toJSON()).send(CMPProject.factory());
    }

    public Result<CMPProject, Err> put(@Nonnull String id, @Nonnull CMPUpdateProject project, @Nonnull String lockId) {
        // The lock id goes in a header rather than in the JSON body, which holds only the fields
        // of the CMPUpdateProject.
        return EndpointCall.create(this, Method.PUT, id).header(api.HEADER_LOCKID, lockId).json(project.toJSON()).send(CMPProject.factory());
    }

    public Result<None, Err> delete(@Nonnull String id, @Nonnull String lockId) {
        // Uses the same lock header as put; the reply is not parsed into a value, so success gives
        // None.
        return EndpointCall.create(this, Method.DELETE, id).header(api.HEADER_LOCKID, lockId).send(NoneReponseFactory.factory());
    }

    public ProjectLockHintEndpoint lockHint(@Nonnull String id) {
        // Each accessor makes a new endpoint object, with the project id and a fixed name as two
        // path segments below this endpoint.
        return new ProjectLockHintEndpoint(api, this, id, "lockHint");
    }

    public ProjectFilesEndpoint files(@Nonnull String id) {
        return new ProjectFilesEndpoint(api, this, id, "files");
    }

    public ProjectPhotosEndpoint photos(@Nonnull String id) {
        return new ProjectPhotosEndpoint(api, this, id, "photos");
    }

    public PreviewsEndpoint previews(@Nonnull String id) {
        return new PreviewsEndpoint(api, this, id, "previews");
    }
}
