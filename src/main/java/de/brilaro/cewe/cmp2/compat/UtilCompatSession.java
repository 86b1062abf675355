package de.brilaro.cewe.cmp2.compat;

import de.brilaro.cewe.cmp2.API;
import de.brilaro.cewe.cmp2.errors.APIError;
import de.brilaro.cewe.cmp2.projects.CMPProject;
import de.brilaro.cewe.cmp2.projects.files.CMPFile;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.Function;
import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * Helpers of CompatSession: calls with long id lists in chunks, the lock hint's device name and the
 * mapping of service errors to DSErr.
 */
final class UtilCompatSession {
    /**
     * Most ids sent in one request.
     */
    static final int CHUNK_SIZE = 100;
    /**
     * Longest device name put into a lock hint.
     */
    static final int MAX_SHORT_DEVICE_NAME = 32;

    private UtilCompatSession() {
    }

    /**
     * Calls fn for each chunk of ids in order and joins the lists; the first error ends it.
     */
    static <T> Result<List<T>, DSErr> callChunkedCombineList(List<String> ids, Function<Result<List<T>, Err>, List<String>> fn) {
        List<T> all = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += CHUNK_SIZE) {
            Result<List<T>, Err> r = fn.apply(ids.subList(i, Math.min(ids.size(), i + CHUNK_SIZE)));
            if (r.hasErr()) {
                return Result.err(toDSErr(r.getErr()));
            }
            all.addAll(r.get());
        }
        return Result.ok(all);
    }

    /**
     * Calls fn for each chunk of ids in order; the first error ends it.
     */
    static Result<None, DSErr> callChunked(List<String> ids, Function<Result<None, Err>, List<String>> fn) {
        for (int i = 0; i < ids.size(); i += CHUNK_SIZE) {
            Result<None, Err> r = fn.apply(ids.subList(i, Math.min(ids.size(), i + CHUNK_SIZE)));
            if (r.hasErr()) {
                return Result.err(toDSErr(r.getErr()));
            }
        }
        return Result.none();
    }

    /**
     * The ids of the other files that have the uploaded file's name.
     */
    static List<String> getDuplicateFileIds(CMPFile uploaded, List<CMPFile> files) {
        List<String> ids = new ArrayList<>();
        for (CMPFile f : files) {
            if (f.getTitle().equals(uploaded.getTitle()) && !f.getId().equals(uploaded.getId())) {
                ids.add(f.getId());
            }
        }
        return ids;
    }

    /**
     * This device's name as put into lock hints: the client's device name, trimmed and cut to
     * MAX_SHORT_DEVICE_NAME characters ("" without a client).
     */
    @Nonnull
    static String getShortDeviceName(API api) {
        String name = api.getClient() != null ? api.getClient().getDeviceName().trim() : "";
        return name.length() > MAX_SHORT_DEVICE_NAME ? name.substring(0, MAX_SHORT_DEVICE_NAME) : name;
    }

    /**
     * The device named in the project's lock hint (URL-encoded JSON with "device"), or null without
     * a readable hint.
     */
    @Nullable
    static String getShortDeviceName(CMPProject project) {
        String hint = project.getLockHint();
        if (hint == null) {
            return null;
        }
        try {
            return new JSONObject(URLDecoder.decode(hint, "UTF-8")).optString("device", null);
        } catch (JSONException | IllegalArgumentException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Maps an error of the service to a DSErr that keeps it as cause: refused credentials or
     * session give AuthenticationDenied, FORBIDDEN PermissionDenied, NOT_FOUND ResourceNotFound,
     * lock faults ResourceLocked, server faults ServiceUnavailable (too many login attempts with a
     * Throttle cause, retry after the seconds the service sent), any other answer ProtocolError;
     * transport errors give ChannelError.
     */
    static DSErr toDSErr(Err err) {
        if (err instanceof DSErr) {
            return (DSErr) err;
        }
        if (!(err instanceof APIError)) {
            return DSErr.auto(err);
        }
        APIError apiErr = (APIError) err;
        switch (apiErr.getType()) {
            case UNAUTHORIZED:
            case INVALID_LOGIN:
            case TOKEN_EXPIRED:
                return new DSErr(DSErr.DSErrType.AuthenticationDenied, apiErr);
            case FORBIDDEN:
                return new DSErr(DSErr.DSErrType.PermissionDenied, apiErr);
            case NOT_FOUND:
                return new DSErr(DSErr.DSErrType.ResourceNotFound, apiErr);
            case PROJECT_NOT_LOCK:
            case INVALID_LOCK:
            case NO_LOCK_SET:
                return new DSErr(DSErr.DSErrType.ResourceLocked, apiErr);
            case SERVER_ERROR:
            case SERVER_MAINTENANCE:
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, apiErr);
            case TOO_MANY_LOGIN_ATTEMPTS:
                long retryIn = apiErr.infos != null ? apiErr.infos.optLong(APIError.Cause.TOO_MANY_LOGIN_ATTEMPTS.name(), -1) : -1;
                return new DSErr(DSErr.DSErrType.ServiceUnavailable, apiErr.getMessage(), DSErr.DSDownErr.createThrottle(apiErr.getMessage(), retryIn, TimeUnit.SECONDS));
            default:
                return new DSErr(DSErr.DSErrType.ProtocolError, apiErr);
        }
    }
}
