/*
 * Sends a GET and returns the body parsed as a JSON object. A transport failure becomes
 * ChannelError, and non-success status codes map to DSErr kinds with the same table as
 * UtilDesignCategories.
 */
package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import org.slf4j.LoggerFactory;

import std.Result;
import std.datasource.DSErr;

public class UtilHttp {

	/**
	 * The response is read as text before being parsed.
	 */
	public static Result<JSONObject, DSErr> getCheckJSON(String url) {
		return handleJSONObject(new HTTPRequestBuilder()
				.setURL(url)
				.setMethod("GET")
				.prepare());
	}


	private static Result<JSONObject, DSErr> handleJSONObject(HTTPRequest request) {
		return handleJSONObject(HTTPRequestBuilder.asText(request));
	}


	/**
	 * The status check runs before parsing. A missing, absent or empty body yields an empty
	 * JSONObject and logs the status code at info level instead of failing.
	 */
	private static Result<JSONObject, DSErr> handleJSONObject(Result<HTTPResponse<String>, HTTPErr> closeRes) {
		if (closeRes.isOk()) {
			HTTPResponse<String> content = closeRes.get();

			DSErr checkError = checkCode(content);
			if (checkError != null) {
				return Result.err(checkError);
			}
			JSONObject answer = new JSONObject();
			if(content.getResponseContent() != null && content.getResponseContent().isPresent() &&
					!content.getResponseContent().get().equals("")){
				answer = new JSONObject(content.getResponseContent().get());
			} else {
				LoggerFactory.getLogger(UtilHttp.class).info("No response content in JSONObject! ResponseCode: " + content.getCode());
			}
			return Result.ok(answer);
		}

		return Result.err(new DSErr(DSErr.DSErrType.ChannelError, closeRes.getErr()));
	}

	/**
	 * Returns null only for 200 and 201. For example, 401 gives AuthenticationDenied, and any
	 * unlisted code falls to ChannelError.
	 */
	private static DSErr checkCode(HTTPResponse<?> httpResponse) {
		switch (httpResponse.getCode()) {
			case 200:
			case 201:
				return null;
			case 400:
			case 405:
			case 411:
			case 412:
				return new DSErr(DSErr.DSErrType.ProtocolError, httpResponse.toString());
			case 401:
				return new DSErr(DSErr.DSErrType.AuthenticationDenied, httpResponse.toString());
			case 404:
				return new DSErr(DSErr.DSErrType.ResourceNotFound, httpResponse.toString());
			case 500:
			case 503:
				return new DSErr(DSErr.DSErrType.ServiceUnavailable, httpResponse.toString());
			default:
				return new DSErr(DSErr.DSErrType.ChannelError, httpResponse.toString());
		}
	}
}
