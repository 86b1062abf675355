/*
 * Holds the settings a builder prepared and runs them through its engine. execute calls the engine
 * on the calling thread unless force timeout is set and at least one timeout is given. In that
 * case it submits the call to the executor, waits at most the sum of both timeouts, and turns a
 * timeout, interruption or failure into an HTTPErr. Timeouts are kept with their unit and
 * converted to milliseconds on read, with -1 meaning none.
 */
package de.brilaro.httpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;

/**
 * A prepared request (see {@link HTTPRequestBuilder}). With force timeout, the engine runs on a
 * thread of the shared executor and is interrupted once the connection and read/write timeouts
 * together have passed.
 */
public final class HTTPRequest {
	private final HTTPBody mBody;
	private final Map<String, List<String>> mHeaders;
	private final long mConnectionTimeout;
	private final TimeUnit mConnectionTimeoutUnit;
	private final long mRequestTimeout;
	private final TimeUnit mRequestTimeoutUnit;
	private final boolean mForceTimeout;
	private final ExecutorService mForceTimeoutExecutor;
	private final CharSequence mUrl;
	private final String mMethod;
	private final boolean mMetrics;
	private final HTTPClientEngine mEngine;

	HTTPRequest(HTTPBody body, Map<String, List<String>> headers, long connectionTimeout, TimeUnit connectionTimeoutUnit,
				long requestTimeout, TimeUnit requestTimeoutUnit, boolean forceTimeout, ExecutorService forceTimeoutExecutor,
				CharSequence url, String method, boolean metrics, HTTPClientEngine engine) {
		mBody = body;
		mHeaders = headers;
		mConnectionTimeout = connectionTimeout;
		mConnectionTimeoutUnit = connectionTimeoutUnit;
		mRequestTimeout = requestTimeout;
		mRequestTimeoutUnit = requestTimeoutUnit;
		mForceTimeout = forceTimeout;
		mForceTimeoutExecutor = forceTimeoutExecutor;
		mUrl = url;
		mMethod = method;
		mMetrics = metrics;
		mEngine = engine;
	}

	public HTTPBody getBody() {
		return mBody;
	}

	public Map<String, List<String>> getHeaders() {
		return mHeaders;
	}

	public CharSequence getUrl() {
		return mUrl;
	}

	/**
	 * The method, GET if none was set.
	 */
	public String getMethod() {
		return mMethod == null ? Method.GET.name() : mMethod;
	}

	/**
	 * in milliseconds; negative means none
	 */
	public long getConnectionTimeoutMs() {
		return toMs(mConnectionTimeout, mConnectionTimeoutUnit);
	}

	/**
	 * in milliseconds; negative means none
	 */
	public long getReadWriteTimeoutMs() {
		return toMs(mRequestTimeout, mRequestTimeoutUnit);
	}

	private static long toMs(long value, TimeUnit unit) {
		// A negative value or a missing unit means no timeout: 30 SECONDS gives 30000, while -5
		// MILLISECONDS gives -1.
		return value < 0 || unit == null ? -1 : unit.toMillis(value);
	}

	/**
	 * Writes the body of the response (of any status) into the stream.
	 */
	public Result<HTTPResponse<None>, HTTPErr> execute(final OutputStream out) {
		// The lambda ignores the response code, so the body is copied whatever the status, and
		// None is returned as content.
		return execute((response, in) -> {
			InternalUtil.transfer(in, out);
			return None.NIL;
		});
	}

	public <T> Result<HTTPResponse<T>, HTTPErr> execute(final HttpResponseStreamConsumer<T> consumer) {
		long start = System.nanoTime();
		Result<HTTPResponse<T>, HTTPErr> r;
		long connect = getConnectionTimeoutMs();
		long rw = getReadWriteTimeoutMs();
		if (mForceTimeout && (connect >= 0 || rw >= 0)) {
			Future<Result<HTTPResponse<T>, HTTPErr>> f = mForceTimeoutExecutor.submit(() -> mEngine.execute(this, consumer));
			// An absent timeout counts as zero: connect -1 with read/write 10000 gives a limit of
			// 10000 ms, and connect 5000 with read/write 10000 gives 15000.
			long limit = Math.max(connect, 0) + Math.max(rw, 0);
			try {
				r = f.get(limit, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// cancel(true) interrupts the worker so the engine stops instead of going on in
				// the background.
				f.cancel(true);
				r = Result.err(new HTTPErr(HTTPErr.HTTPErrType.Timeout, "no response within " + limit + " ms: " + this, e));
			} catch (InterruptedException e) {
				f.cancel(true);
				// Catching the exception cleared the interrupt flag, so it is restored here to let
				// calling code see that the thread was interrupted.
				Thread.currentThread().interrupt();
				r = Result.err(new HTTPErr(HTTPErr.HTTPErrType.Interrupted, "interrupted: " + this, e));
			} catch (ExecutionException | CancellationException e) {
				// Unwraps the engine's exception so the HTTPErr cause is the real failure; a
				// cancellation has no cause and is kept itself.
				r = Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, "request failed: " + this, e.getCause() != null ? e.getCause() : e));
			}
		} else {
			r = mEngine.execute(this, consumer);
		}
		if (mMetrics) {
			// The logged time includes waiting for the executor and, after a timeout, the whole
			// limit.
			LoggerFactory.getLogger(HTTPRequest.class).info("{} {} took {} ms", getMethod(), mUrl, (System.nanoTime() - start) / 1000000);
		}
		return r;
	}

	/**
	 * Writes the body (if any) to the stream.
	 */
	void writeBody(OutputStream out) throws IOException {
		// A request without a body writes nothing to the stream.
		if (mBody != null) {
			mBody.write(out);
		}
	}

	@Override
	public String toString() {
		return "HTTPRequest{" + getMethod() + " " + mUrl + '}';
	}
}
