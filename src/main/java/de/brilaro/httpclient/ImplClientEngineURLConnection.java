/*
 * Carries out one HTTPRequest over an HttpURLConnection and turns the outcome into a Result.
 * Method, redirects, timeouts and headers are set first and the request body is streamed if there
 * is one. Status and headers are then collected into an HTTPResponse, and the body stream is
 * handed to the caller's consumer, whose return value becomes the content. I/O failures become
 * HTTPErr values of kind Timeout, Interrupted or Io, and the connection is disconnected whenever
 * it was opened.
 */
package de.brilaro.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import io.IOErr;

import std.Result;

/**
 * Carries out requests with {@link HttpURLConnection}. Bodies sent gzip or deflate encoded are
 * decoded; the body of an error status is read from the error stream.
 */
public class ImplClientEngineURLConnection implements HTTPClientEngine {

	@Override
	public <T> Result<HTTPResponse<T>, HTTPErr> execute(HTTPRequest request, HttpResponseStreamConsumer<T> consumer) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new java.net.URL(request.getUrl().toString()).openConnection();
			con.setRequestMethod(request.getMethod());
			con.setInstanceFollowRedirects(true);
			// Negative timeouts are clamped to 0, which HttpURLConnection treats as waiting
			// without limit.
			con.setConnectTimeout((int) Math.max(0, request.getConnectionTimeoutMs()));
			con.setReadTimeout((int) Math.max(0, request.getReadWriteTimeoutMs()));
			// Each value is added on its own, so a header with several values is sent as repeated
			// header lines rather than one value replacing the other.
			for (Map.Entry<String, List<String>> h : request.getHeaders().entrySet()) {
				for (String v : h.getValue()) {
					con.addRequestProperty(h.getKey(), v);
				}
			}
			if (request.getBody() != null) {
				con.setDoOutput(true);
				long len = request.getBody().getLength();
				// A length of 0 or more is sent as Content-Length. A negative length means the
				// size is unknown, so chunked mode is used, and a chunk size of 0 lets the
				// connection pick its default.
				if (len >= 0) {
					con.setFixedLengthStreamingMode(len);
				} else {
					con.setChunkedStreamingMode(0);
				}
				// Closing the output stream here finishes the request body before the status is
				// asked for.
				try (OutputStream out = con.getOutputStream()) {
					request.writeBody(out);
				}
			}
			// Sends the request if it has not gone out yet and blocks until the status line
			// arrives; the read timeout applies here.
			int code = con.getResponseCode();
			// A case-insensitive map lets callers find "content-type" when the server sent
			// "Content-Type".
			Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> h : con.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key. It is skipped
				// because a TreeMap with a comparator throws NullPointerException on null keys.
				if (h.getKey() != null) {
					headers.put(h.getKey(), Collections.unmodifiableList(new ArrayList<>(h.getValue())));
				}
			}
			// Content is null at first so the consumer can already see the code and headers;
			// setContent later builds a new response that carries the consumer's result.
			HTTPResponse<T> response = new HTTPResponse<>(request, code, Collections.unmodifiableMap(headers), null);
			// For status 400 or higher getInputStream throws, so the error stream is read.
			// getErrorStream may return null when there is no body, which is why an empty stream
			// is substituted.
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			if (in == null) {
				in = new java.io.ByteArrayInputStream(new byte[0]);
			}
			try {
				String encoding = con.getContentEncoding();
				if ("gzip".equalsIgnoreCase(encoding)) {
					in = new GZIPInputStream(in);
				} else if ("deflate".equalsIgnoreCase(encoding)) {
					in = new InflaterInputStream(in);
				}
				return Result.ok(response.setContent(consumer.consume(response, in)));
			} finally {
				// Closing the decoding wrapper also closes the connection stream beneath it.
				in.close();
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of InterruptedIOException, so it has to be
			// caught first, or timeouts would be reported as Interrupted.
			return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Timeout, IOErr.fromException(e)));
		} catch (InterruptedIOException e) {
			return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Interrupted, IOErr.fromException(e)));
		} catch (IOException e) {
			return Result.err(new HTTPErr(HTTPErr.HTTPErrType.Io, IOErr.fromException(e)));
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
