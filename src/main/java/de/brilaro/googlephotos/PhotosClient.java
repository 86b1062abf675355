/*
 * Sends authenticated requests to the photo library service and turns the answers into Gson-mapped
 * objects or streamed content. Every request is built by http, which adds the bearer token and an
 * Accept header. request then goes through send, where check turns a transport failure into
 * GoogleException or InterruptedException and a non-2xx status becomes a StatusException carrying
 * the body. parse then maps the text. download uses the same check but hands the body stream to
 * its consumer.
 */
package de.brilaro.googlephotos;

import com.google.gson.JsonParseException;

import de.brilaro.google.GoogleClient;
import de.brilaro.google.exceptions.GoogleException;
import de.brilaro.google.exceptions.StatusException;
import de.brilaro.httpclient.HTTPBody;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;
import de.brilaro.httpclient.Method;

import java.io.IOException;
import java.io.InputStream;

import std.ExceptionalFunction;
import std.Result;

/**
 * Client of the photo library REST API for one signed-in account. Resources are relative to the
 * base URL, which the system property {@value #PROPERTY_BASE_URL} may point elsewhere.
 */
public class PhotosClient {
    public static final String PROPERTY_BASE_URL = "googlephotos.server.url";
    public static final String DEFAULT_BASE_URL = "https://photoslibrary.googleapis.com/";

    private final String mBaseUrl;
    private final String mAccessToken;

    public PhotosClient(String accessToken) {
        this(System.getProperty(PROPERTY_BASE_URL, DEFAULT_BASE_URL), accessToken);
    }

    public PhotosClient(String baseUrl, String accessToken) {
        mBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        mAccessToken = accessToken;
    }

    /**
     * GETs the resource and reads the answer as type.
     */
    public <T> T request(String resource, Class<T> type) throws GoogleException, InterruptedException {
        return parse(send(http(mBaseUrl + resource).setMethod(Method.GET)), type);
    }

    /**
     * POSTs the query as JSON to the resource and reads the answer as type.
     */
    public <T> T request(String resource, Class<T> type, Object query) throws GoogleException, InterruptedException {
        // The query is serialized with the shared Gson, which leaves out its null fields.
        return parse(send(http(mBaseUrl + resource).setMethod(Method.POST)
                .setBody(HTTPBody.createFromJSON(GoogleClient.gson().toJson(query)))), type);
    }

    /**
     * Streams the content at an absolute URL (e.g. a media item's base URL with size options) to
     * the consumer.
     */
    public <T> T download(String url, ExceptionalFunction<T, InputStream, IOException> consumer) throws GoogleException, InterruptedException {
        Result<HTTPResponse<T>, HTTPErr> result = HTTPRequestBuilder.asInputStream(http(url).setMethod(Method.GET).prepare(), (resp, in) -> {
            // For a non-2xx status the stream never reaches the consumer; the null returned here
            // is replaced below by a StatusException with no content.
            if (resp.getCode() / 100 != 2) {
                return null;
            }
            return consumer.apply(in);
        });
        HTTPResponse<T> response = check(result);
        if (response.getCode() / 100 != 2) {
            throw new StatusException(response.getCode(), null);
        }
        // A 2xx answer whose consumer produced no content yields null.
        return response.getResponseContent().isPresent() ? response.getResponseContent().get() : null;
    }

    private HTTPRequestBuilder http(String url) {
        return new HTTPRequestBuilder().setURL(url)
                .putHeader("Authorization", "Bearer " + mAccessToken)
                .putHeader("Accept", "application/json");
    }

    private String send(HTTPRequestBuilder builder) throws GoogleException, InterruptedException {
        HTTPResponse<String> response = check(HTTPRequestBuilder.asText(builder.prepare()));
        // A missing body counts as empty text, so a failed status still yields a StatusException.
        String body = response.getResponseContent().isPresent() ? response.getResponseContent().get() : "";
        if (response.getCode() / 100 != 2) {
            throw new StatusException(response.getCode(), body);
        }
        return body;
    }

    private static <R> HTTPResponse<R> check(Result<HTTPResponse<R>, HTTPErr> result) throws GoogleException, InterruptedException {
        if (result.isOk()) {
            return result.get();
        }
        HTTPErr err = result.getErr();
        // Interruption is rethrown as InterruptedException so callers can stop without an error,
        // while I/O and timeout errors become GoogleException with the transport error as cause.
        if (err.getType() == HTTPErr.HTTPErrType.Interrupted) {
            throw new InterruptedException();
        }
        throw new GoogleException(err.toString(), err.asException());
    }

    private static <T> T parse(String body, Class<T> type) throws GoogleException {
        try {
            T doc = GoogleClient.gson().fromJson(body, type);
            // Gson returns null for an empty body, so an empty 200 answer becomes a
            // StatusException with code 200 instead of reaching callers as null.
            if (doc == null) {
                throw new StatusException(200, body);
            }
            return doc;
        } catch (JsonParseException e) {
            throw new GoogleException("unreadable answer", e);
        }
    }
}
