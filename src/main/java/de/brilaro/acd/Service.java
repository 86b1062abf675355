package de.brilaro.acd;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.HTTPErr;
import de.brilaro.httpclient.HTTPRequest;
import de.brilaro.httpclient.HTTPRequestBuilder;
import de.brilaro.httpclient.HTTPResponse;

import std.Result;

/**
 * Runs cloud drive requests and turns their outcome into results: a success status with a JSON
 * object body is ok, everything else an ACDErr.
 */
public class Service {

    public Result<JSONObject, ACDErr> handleJSON(HTTPRequest request) {
        Result<HTTPResponse<String>, HTTPErr> result = HTTPRequestBuilder.asText(request);
        if (!result.isOk()) {
            return handleIOErr(result.getErr());
        }
        HTTPResponse<String> response = result.get();
        String body = response.getResponseContent().isPresent() ? response.getResponseContent().get() : "";
        if (response.getCode() < 200 || response.getCode() > 299) {
            return Result.err(new ACDErr(ACDErrorType.Http, "HTTP Error " + response.getCode() + ": " + body));
        }
        try {
            return Result.ok(new JSONObject(body));
        } catch (JSONException e) {
            return Result.err(new ACDErr(ACDErrorType.Json, e));
        }
    }

    /**
     * Maps a request that got no response to the matching ACDErr.
     */
    public static <T> Result<T, ACDErr> handleIOErr(HTTPErr err) {
        final ACDErrorType type;
        switch (err.getType()) {
            case Timeout:
                type = ACDErrorType.Timeout;
                break;
            case Interrupted:
                type = ACDErrorType.Interrupted;
                break;
            default:
                type = ACDErrorType.Io;
                break;
        }
        return Result.err(new ACDErr(type, err));
    }
}
