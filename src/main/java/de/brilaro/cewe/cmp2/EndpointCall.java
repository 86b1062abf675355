package de.brilaro.cewe.cmp2;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.Method;
import de.brilaro.httpclient.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import std.Err;
import std.ExceptionalFunction;
import std.Result;

/**
 * One request to an endpoint: the service url plus the endpoint's full path (and an optional sub
 * path), query parameters, extra headers and a body. Calls are authenticated (cldId header of the
 * session) unless {@link #anonymous()} is set; the response is mapped by API.getResponseObject.
 */
public final class EndpointCall {
    @Nonnull
    private final API api;
    @Nonnull
    private final Method method;
    @Nonnull
    private final Object[] path;
    private final Map<String, Object> query = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    @Nullable
    private HTTPBody body;
    private boolean authenticated = true;

    private EndpointCall(@Nonnull API api, @Nonnull Method method, @Nonnull Object[] path) {
        this.api = api;
        this.method = method;
        this.path = path;
    }

    /**
     * A call to the endpoint's path, followed by the given segments (e.g. an id).
     */
    public static EndpointCall create(@Nonnull APIEndpoint endpoint, @Nonnull Method method, Object... subPath) {
        Object[] full = endpoint.getFullPath();
        Object[] path = Arrays.copyOf(full, full.length + subPath.length);
        System.arraycopy(subPath, 0, path, full.length, subPath.length);
        return new EndpointCall(endpoint.api, method, path);
    }

    /**
     * Sends no session id, for calls made before a login (login, registration, discovery-like lookups).
     */
    public EndpointCall anonymous() {
        authenticated = false;
        return this;
    }

    /**
     * Adds a query parameter; a null value adds nothing.
     */
    public EndpointCall query(@Nonnull String name, @Nullable Object value) {
        if (value != null) {
            query.put(name, value);
        }
        return this;
    }

    /**
     * Adds a header; a null value adds nothing.
     */
    public EndpointCall header(@Nonnull String name, @Nullable String value) {
        if (value != null) {
            headers.put(name, value);
        }
        return this;
    }

    public EndpointCall body(@Nonnull HTTPBody body) {
        this.body = body;
        return this;
    }

    public EndpointCall json(@Nonnull JSONObject json) {
        return body(HTTPBody.createFromJSON(json.toString()));
    }

    private Result<HTTPRequest, Err> prepare(boolean acceptJson) {
        Result<URLBuilder, Err> urlR = api.getServiceURL();
        if (urlR.hasErr()) {
            return Result.castErr(urlR);
        }
        URLBuilder url = urlR.get();
        url.addPath(path);
        url.removeSeparator();
        for (Map.Entry<String, Object> q : query.entrySet()) {
            url.addQuery(q.getKey(), q.getValue());
        }

        Result<HTTPRequestBuilder, Err> requestR = authenticated ? api.getAuthenticatedServiceRequest(acceptJson) : Result.ok(api.getServiceRequest(acceptJson));
        if (requestR.hasErr()) {
            return Result.castErr(requestR);
        }
        HTTPRequestBuilder request = requestR.get();
        request.setMethod(method);
        request.setURL(url);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            request.putHeader(h.getKey(), h.getValue());
        }
        if (body != null) {
            request.setBody(body);
        }
        return Result.ok(request.prepare());
    }

    /**
     * Sends the call and turns the JSON body of a successful response into the result.
     */
    public <T> Result<T, Err> send(@Nonnull CMPResponseFactory<T> factory) {
        return prepare(true).flatMap(request -> api.getResponseObject(request, factory));
    }

    /**
     * Sends the call and hands the body of the response to the consumer (binary content).
     */
    public <Res> Result<Res, Err> download(@Nonnull ExceptionalFunction<Result<Res, Err>, InputStream, IOException> consumer) {
        return prepare(false).flatMap(request -> api.getResponseObject(request, consumer));
    }
}
