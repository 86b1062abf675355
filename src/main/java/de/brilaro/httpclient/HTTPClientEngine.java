package de.brilaro.httpclient;

import std.Result;

/**
 * Carries out a request over some HTTP implementation.
 */
public interface HTTPClientEngine {
	<T> Result<HTTPResponse<T>, HTTPErr> execute(HTTPRequest request, HttpResponseStreamConsumer<T> consumer);
}
