/*
 * Locks and unlocks a project through the shared API object. post sends an authenticated POST to
 * this endpoint's full path with a JSON body holding the lock hint, then parses the reply into a
 * CMPProject and refuses one without a lock id. delete sends an authenticated DELETE to the same
 * path and passes the lock id in a header. Both return the first Err from URL lookup, request
 * creation or response parsing and skip every later step.
 */
package de.brilaro.cewe.cmp2.projects.lockHint;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.APIEndpoint;
import de.brilaro.cewe.cmp2.NoneReponseFactory;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Assert;
import de.brilaro.core.text.UtilText;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.None;
import std.Result;

public class ProjectLockHintEndpoint extends APIEndpoint {
    public ProjectLockHintEndpoint(@Nonnull API api, @Nullable APIEndpoint parent, @Nonnull String... segments) {
        super(api, parent, segments);
    }

    /**
     * Uses a lockhint to lock the project. If the call is succesfull, the returned project will be locked.
     */
    public Result<CMPProject, Err> post(@Nonnull String lockhint) {
        // The parameter is annotated non-null, but a null hint is also rejected here at run time,
        // before any request is built.
        Assert.assertTrue(lockhint != null);
        Result<URLBuilder, Err> thatURLr = api.getServiceURL();
        if (thatURLr.hasErr()) {
            return Result.err(thatURLr.getErr());
        }

        URLBuilder thatURL = thatURLr.get();
        // The service base URL gets this endpoint's full path appended, as built from the parent
        // chain and segments given to the constructor.
        thatURL.addPath(getFullPath());

        Result<HTTPRequestBuilder, Err> thatRequestR = api.getAuthenticatedServiceRequest();
        if (thatRequestR.hasErr()) {
            return Result.err(thatRequestR.getErr());
        }
        HTTPRequestBuilder thatRequest = thatRequestR.get();
        thatRequest.setMethod(Method.POST);
        thatRequest.setURL(thatURL);

        JSONObject inner = new JSONObject();
        inner.put("lockHint", lockhint);
        // The body is a single-field JSON object: a hint of abc gives {"lockHint":"abc"}.
        thatRequest.setBody(HTTPBody.createFromJSON(inner.toString()));

        Result<CMPProject, Err> result = api.getResponseObject(thatRequest.prepare(), CMPProject.factory());
        if (result.hasErr()) {
            return result;
        }
        // we expect to get a locked version. if not, we have an error
        if (UtilText.isBlank(result.get().getLockId())) {
            // The failure is returned as an Err tagged with AssertionError.class rather than
            // thrown, so callers always get a Result, and a successful one holds a project with a
            // non-blank lock id.
            return Result.err(new Err(AssertionError.class, "Got an unlocked project after a lock-call!"));
        }

        return result;

    }

    /**
     * Unlocks an previously locked project
     */
    public Result<None, Err> delete(@Nonnull String lockID) {
        Result<URLBuilder, Err> thatURLr = api.getServiceURL();
        if (thatURLr.hasErr()) {
            return Result.err(thatURLr.getErr());
        }

        URLBuilder thatURL = thatURLr.get();
        thatURL.addPath(getFullPath());
        // Unlike post, delete calls removeSeparator on the URL after the path is added.
        thatURL.removeSeparator();
        Result<HTTPRequestBuilder, Err> thatRequestr = api.getAuthenticatedServiceRequest();
        if (thatRequestr.hasErr()) {
            return Result.err(thatRequestr.getErr());
        }
        HTTPRequestBuilder thatRequest = thatRequestr.get();
        thatRequest.setMethod(Method.DELETE);
        thatRequest.setURL(thatURL);
        // The lock id travels only in the lockId header; the DELETE request has no body.
        thatRequest.putHeader("lockId", lockID);

        // A successful reply is turned into None by NoneReponseFactory; any failure in the call
        // comes back as the Err.
        return api.getResponseObject(thatRequest.prepare(), NoneReponseFactory.factory());
    }

}
