/*
 * Gathers method, URL, headers, body, timeouts and engine choice in a mutable builder, and
 * prepare() turns them into an HTTPRequest. Shared static state is set up once when the class
 * loads: a thread count for forced-timeout checks, lowered when the Android build class is found
 * through reflection, one ForkedExecutorService with that many threads, and the default
 * URLConnection engine. Static timeout and force-timeout defaults are copied by instance field
 * initializers, so changing them affects only builders created afterwards. The static helpers
 * assemble common JSON and form requests and pass them to asText, which decodes the buffered
 * response as UTF-8.
 */
package de.brilaro.httpclient;

import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import io.IOErr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.None;
import std.Result;

/**
 * Builder for HTTP requests.
 */
public class HTTPRequestBuilder {
    /**
     * Starts at 16 and is overwritten by the static block on Android. It is read once, when the
     * shared executor is created, so a later assignment does not resize that executor.
     */
    static int NUM_CHECK_THREADS = 16;
    private static HTTPClientEngine sHttpDefaultEngine;
    private static boolean mForceTimeoutDefault;
    private static ThreadGroup sThreadGroup;
    private static ExecutorService sForcedTimeoutExecutor;
    private CharSequence mUrl;
    private Map<String, List<String>> mHeaders = new TreeMap<>();
    private HTTPBody mBody;
    private long mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
    /**
     * The unit is milliseconds only for a non-negative timeout. With the default of -1 it is null,
     * which together with -1 stands for no timeout.
     */
    private TimeUnit mConnectionTimeoutTU = mConnectionTimeout >= 0 ? TimeUnit.MILLISECONDS : null;
    private long mRequestTimeout = DEFAULT_REQUEST_TIMEOUT_MS;
    /**
     * This checks the static default directly, which is the value mRequestTimeout has just copied,
     * so it gives the same result as checking that field.
     */
    private TimeUnit mRequestTimoutTU = DEFAULT_REQUEST_TIMEOUT_MS >= 0 ? TimeUnit.MILLISECONDS : null;
    private String mMethod;
    private boolean mMetrics = false;
    /**
     * Copies the static default when the builder is constructed. setForceTimeout changes only this
     * builder.
     */
    private boolean mForceTimeout = mForceTimeoutDefault;
    private HTTPClientEngine mHttpEngine;
    /**
     * These are declared after the instance fields that read them, which still works because
     * static fields are initialized before any instance exists. Both start at -1, meaning no
     * timeout.
     */
    private static long DEFAULT_REQUEST_TIMEOUT_MS = -1;
    private static long DEFAULT_CONNECTION_TIMEOUT_MS = -1;

    private static final String V_USERAGENT = "wdy-httpclient";
    private static Logger sLogger = LoggerFactory.getLogger(HTTPRequestBuilder.class);

    static {
        // limit the number of timeout check threads on older android versions
        try {
            // Class.forName succeeds only where the Android build class exists; otherwise the
            // catch keeps 16. On Android the count first drops to 4, then SDK 21 or 22 gives 8 and
            // SDK 23 or later gives 16. If reading SDK_INT fails after the class is found, the
            // count stays at 4.
            Class c = Class.forName("android.os.Build$VERSION");
            NUM_CHECK_THREADS = 4;
            Field f = c.getDeclaredField("SDK_INT");
            int sdk = (Integer) f.get(c);

            if (sdk >= 21) {
                NUM_CHECK_THREADS = 8;
            }
            if (sdk >= 23) {
                NUM_CHECK_THREADS = 16;
            }
        } catch (Exception e) {
            //we asume, that we are not on android
        }
        sThreadGroup = ThreadUtils.getUppermostThreadGroup();
        // Every HTTPRequest built by prepare shares this executor. Its threads belong to a new
        // group named HTTPClient-forceTimeout under the uppermost thread group.
        sForcedTimeoutExecutor = new ForkedExecutorService(NUM_CHECK_THREADS, new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "HTTPClient-forceTimeout"));


        // Used by prepare whenever no per-builder engine was set.
        sHttpDefaultEngine = new ImplClientEngineURLConnection();
    }

    public HTTPRequestBuilder() {

    }

    public HTTPRequestBuilder setMethod(String method) {
        mMethod = method;
        return this;
    }

    /**
     * Sets the default connection and read write timeouts in milliseconds for new builders.
     * The value -1 means: no timeout.
     */
    public static void setDefaultTimeouts(long connection, long rw) {
        // Builders that already exist keep the timeouts they copied. New builders treat both
        // values as milliseconds.
        DEFAULT_REQUEST_TIMEOUT_MS = rw;
        DEFAULT_CONNECTION_TIMEOUT_MS = connection;
    }

    /**
     * Sets the default for the force timeout approach (hard kill) of new builders.
     */
    public static void setForceTimeoutDefault(boolean forceTimeout) {
        mForceTimeoutDefault = forceTimeout;
    }

    /**
     * Use me if you want defensively to avoid typos
     */
    public HTTPRequestBuilder setMethod(Method method) {
        return setMethod(method.name());
    }

    public HTTPRequestBuilder setURL(CharSequence url) {
        mUrl = url;
        return this;
    }

    /**
     * Values are appended, so repeated calls for one name add to its list; "gzip", "deflate"
     * yields a two-element list. Calling with no values still creates an empty entry. Keys live in
     * a TreeMap and are compared case-sensitively, so "content-type" and "Content-Type" are
     * separate headers.
     */
    public HTTPRequestBuilder putHeader(String name, String... value) {
        List<String> list = mHeaders.get(name);
        if (list == null) {
            list = new ArrayList<>(2);
            mHeaders.put(name, list);
        }
        for (String s : value) {
            list.add(s);
        }
        return this;
    }

    //hidden API
    public void setHttpClientEngine(HTTPClientEngine httpClientEngine) {
        mHttpEngine = httpClientEngine;
    }

    /**
     * Any earlier Content-Type values are dropped before the body's type is added, so the header
     * holds exactly one value. When the body has no content type, an existing Content-Type header
     * is left as it is. A null body throws NullPointerException on getContentType.
     */
    public HTTPRequestBuilder setBody(HTTPBody body) {
        mBody = body;
        String ut8 = body.getContentType();
        if (ut8 != null) {
            mHeaders.remove("Content-Type");
            putHeader("Content-Type", ut8);
        }
        return this;
    }

    /**
     * The outer map is a new TreeMap, but each list is an unmodifiable view of the builder's own
     * list. A later putHeader for an existing name on this builder therefore also shows up in
     * requests already prepared.
     */
    public HTTPRequest prepare() {
        Map<String, List<String>> headers = new TreeMap<>();
        for (Map.Entry<String, List<String>> set : mHeaders.entrySet()) {
            headers.put(set.getKey(), Collections.unmodifiableList(set.getValue()));
        }

        // An engine set through setHttpClientEngine takes precedence over the shared default.
        HTTPClientEngine engine = mHttpEngine == null ? sHttpDefaultEngine : mHttpEngine;

        return new HTTPRequest(mBody, Collections.unmodifiableMap(headers), mConnectionTimeout, mConnectionTimeoutTU, mRequestTimeout, mRequestTimoutTU, mForceTimeout, sForcedTimeoutExecutor, mUrl, mMethod, mMetrics, engine);
    }

    public HTTPRequestBuilder setMetricsEnabled(boolean metricsEnabled) {
        mMetrics = metricsEnabled;
        return this;
    }

    /**
     * Value and unit are stored exactly as given, with no check of the sign or of a null unit.
     */
    public HTTPRequestBuilder setConnectionTimeout(long timeout, TimeUnit timeUnit) {
        mConnectionTimeout = timeout;
        mConnectionTimeoutTU = timeUnit;
        return this;
    }

    public HTTPRequestBuilder setReadWriteTimeout(long timeout, TimeUnit timeUnit) {
        mRequestTimeout = timeout;
        mRequestTimoutTU = timeUnit;
        return this;
    }

    /**
     * Sets for this request to enable or disable the force timeout approach (hard kill).
     */
    public HTTPRequestBuilder setForceTimeout(boolean enable) {
        mForceTimeout = enable;
        return this;
    }

    @Override
    public String toString() {
        return "HTTPRequestBuilder{" +
                " method='" + mMethod + '\'' +
                ", url=" + mUrl +
                ", headers=" + mHeaders +
                ", body=" + mBody +
                '}';
    }

    /**
     * Executes the request, appends all received data to a BBuffer and returns the content as UTF-8 String content
     * if the request succeeded.
     */
    public static Result<HTTPResponse<String>, HTTPErr> asText(HTTPRequest request) {
        // The response is collected in memory. Only the first size() bytes of the backing array
        // are decoded, and decoding runs before r is inspected, so a decoding IOException is
        // returned as an Io error even if the request itself failed.
        BBuffer buf = new BBuffer();

        Result<HTTPResponse<None>, HTTPErr> r = request.execute(buf);
        final String s;
        try {
            s = InternalUtil.readUTF(new ByteArrayInputStream(buf.getBackingBuffer(), 0, buf.size()));
        } catch (IOException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
        }

        // The decoded text is attached only on success; an error result from execute is passed
        // through.
        return r.ifOk(response -> Result.ok(response.setContent(s)));
    }

    public static Result<HTTPResponse<File>, HTTPErr> asFile(HTTPRequest request, File file) {

        try {
            // Opening the stream creates or truncates the file before the request runs, so a
            // failed request can leave it empty or partly written. Failures to open or close the
            // file are both returned as Io errors.
            FileOutputStream out = new FileOutputStream(file);
            Result<HTTPResponse<None>, HTTPErr> r;
            try {
                r = request.execute(out);
            } finally {
                // Closing in finally releases the file even when execute throws.
                out.close();
            }

            return r.ifOk(response -> Result.ok(response.setContent(file)));
        } catch (IOException e) {
            return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
        }

    }

    /**
     * Executes the request and passes the response stream to the given consumer.
     */
    public static <T> Result<HTTPResponse<T>, HTTPErr> asInputStream(HTTPRequest request, HttpResponseStreamConsumer<T> producer) {

        // The response content type comes from the consumer's type parameter T.
        return request.execute(producer);
    }

    /**
     * Executes the request, writes the received bytes directly into the given stream.
     */
    public static Result<HTTPResponse<None>, HTTPErr> transferToOutputStream(HTTPRequest request, OutputStream out) {
        return request.execute(out);
    }

    /**
     * Sends no body. Its headers ask for JSON and accept gzip or deflate encoding.
     */
    public static Result<HTTPResponse<String>, HTTPErr> getJSON(CharSequence url) {
        HTTPRequestBuilder requestBuilder = new HTTPRequestBuilder();
        requestBuilder.setURL(url);
        requestBuilder.putHeader("User-Agent", V_USERAGENT);
        requestBuilder.putHeader("Accept", "application/json");
        requestBuilder.putHeader("Accept-Encoding", "gzip", "deflate");
        requestBuilder.setMethod(Method.GET);

        return HTTPRequestBuilder.asText(requestBuilder.prepare());
    }

    public static Result<HTTPResponse<String>, HTTPErr> getText(CharSequence url) {
        // Delegates to getJSON, so it also sends Accept: application/json.
        return getJSON(url);
    }

    public static Result<HTTPResponse<String>, HTTPErr> putJSON(CharSequence url, String json) {
        HTTPRequestBuilder requestBuilder = new HTTPRequestBuilder();
        requestBuilder.setURL(url);
        requestBuilder.putHeader("User-Agent", V_USERAGENT);
        requestBuilder.putHeader("Accept", "application/json");
        requestBuilder.putHeader("Accept-Encoding", "gzip", "deflate");
        // setBody here also sets Content-Type to "application/json; charset=UTF-8", taken from
        // createFromJSON.
        requestBuilder.setBody(HTTPBody.createFromJSON(json));
        requestBuilder.setMethod(Method.PUT);

        return HTTPRequestBuilder.asText(requestBuilder.prepare());
    }

    public static Result<HTTPResponse<String>, HTTPErr> deleteJSON(CharSequence url) {
        HTTPRequestBuilder requestBuilder = new HTTPRequestBuilder();
        requestBuilder.setURL(url);
        requestBuilder.putHeader("User-Agent", V_USERAGENT);
        requestBuilder.putHeader("Accept", "application/json");
        requestBuilder.putHeader("Accept-Encoding", "gzip", "deflate");
        requestBuilder.setMethod(Method.DELETE);

        return HTTPRequestBuilder.asText(requestBuilder.prepare());
    }

    public static Result<HTTPResponse<String>, HTTPErr> postJSON(CharSequence url, String json) {
        HTTPRequestBuilder requestBuilder = new HTTPRequestBuilder();
        requestBuilder.setURL(url);
        requestBuilder.putHeader("User-Agent", V_USERAGENT);
        requestBuilder.putHeader("Accept", "application/json");
        requestBuilder.putHeader("Accept-Encoding", "gzip", "deflate");
        requestBuilder.setBody(HTTPBody.createFromJSON(json));
        requestBuilder.setMethod(Method.POST);

        return HTTPRequestBuilder.asText(requestBuilder.prepare());
    }

    public static Result<HTTPResponse<String>, HTTPErr> postForm(CharSequence url, Map<String, String> kvForm) {
        HTTPRequestBuilder requestBuilder = new HTTPRequestBuilder();
        requestBuilder.setURL(url);
        requestBuilder.putHeader("User-Agent", V_USERAGENT);
        requestBuilder.putHeader("Accept", "application/json");
        requestBuilder.putHeader("Accept-Encoding", "gzip", "deflate");
        HTTPBody.HTTPFormURLEncodeBuilder builder = HTTPBody.createFormURLEncoded();
        // Each entry is encoded as key=value followed by '&', in the map's iteration order. The
        // body keeps a trailing '&', and an empty map gives an empty body.
        for (Map.Entry<String, String> entry : kvForm.entrySet()) {
            builder.addParam(entry.getKey(), entry.getValue());
        }
        requestBuilder.setBody(builder.finish());
        requestBuilder.setMethod(Method.POST);

        return HTTPRequestBuilder.asText(requestBuilder.prepare());
    }


}
