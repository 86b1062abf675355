package de.brilaro.httpclient;

import java.util.List;
import java.util.Map;

import std.Optional;

/**
 * The status, headers and (read) content of a response.
 */
public final class HTTPResponse<T> {
	private final HTTPRequest mRequest;
	private final int mCode;
	private final Map<String, List<String>> mHeaders;
	private final T mContent;

	HTTPResponse(HTTPRequest request, int code, Map<String, List<String>> headers, T content) {
		mRequest = request;
		mCode = code;
		mHeaders = headers;
		mContent = content;
	}

	public HTTPRequest getRequest() {
		return mRequest;
	}

	/**
	 * The HTTP status code, e.g. 200.
	 */
	public int getCode() {
		return mCode;
	}

	/**
	 * Header names as the server sent them; each with its values in order.
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return mHeaders;
	}

	public Optional<T> getResponseContent() {
		return Optional.some(mContent);
	}

	/**
	 * This response with another content.
	 */
	public <X> HTTPResponse<X> setContent(X content) {
		return new HTTPResponse<>(mRequest, mCode, mHeaders, content);
	}

	@Override
	public String toString() {
		return "HTTPResponse{code=" + mCode + ", request=" + mRequest + '}';
	}
}
