/*
 * Turns a backend HTTP response into a Result. Status 200 and 204 become an empty success. Every
 * other status becomes an APIError that carries a Cause and support infos taken from the response
 * headers, the body and the status code. For status 400, the integer "code" field of the JSON body
 * picks a finer Cause, and the code falls back to BAD_REQUEST when that field cannot be read. The
 * string form of the support infos becomes the error's message.
 */
package de.brilaro.cewe.cmp2.errors;

import de.brilaro.core.json.JSONObject;
import de.brilaro.ds.cmp.JSONObjectWithSupportInfos;
import de.brilaro.httpclient.HTTPResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Err;
import std.None;
import std.Result;

/**
 * Maps response errors
 *
 */
public class APIError extends Err<APIError.Cause> {

    /**
     * In mapResponseError, the causes from PASSWORD_WEAK onward are chosen only from the integer
     * "code" of a 400 body, while the first group mostly follows the HTTP status.
     */
    public enum Cause {
        BAD_REQUEST,
        UNAUTHORIZED,
        FORBIDDEN,
        NOT_FOUND,
        SERVER_ERROR,
        SERVER_MAINTENANCE,
        UNEXPECTED_JSON,
        UNKNOWN,

        PASSWORD_WEAK,
        MAIL_TAKEN,
        NAME_TAKEN,
        INVALID_MAIL,
        INVALID_LOGIN,
        TOKEN_EXPIRED,
        TOO_MANY_LOGIN_ATTEMPTS,
        MAIL_NOT_CONFIRMED,
        PROBABLY_SOMETHING_WRONG_WITH_REQUEST_PARAMETERS,
        PROJECT_NOT_LOCK,
        INVALID_LOCK,
        NO_LOCK_SET,
        NOT_ENOUGH_STORAGE,
        INVALID_ORDER_ID
    }

    /**
     * @see {@link Err}
     */
    public JSONObjectWithSupportInfos infos;

    /**
     * @see {@link Err#Err(Object)}
     */
    public APIError(Cause cause, JSONObjectWithSupportInfos infos) {
        // The message is the string form of infos, or null when infos is null, and the object
        // itself is also kept in the field for structured access.
        super(cause, (infos != null) ? infos.toString() : null);
        this.infos = infos;
    }

    /**
     * @see {@link Err#Err(Object, Throwable)}
     */
    public APIError(Cause cause, Throwable uncaughtException, JSONObjectWithSupportInfos infos) {
        // Works like the two-argument constructor but also attaches the exception as the cause of
        // the error.
        super(cause, (infos != null) ? infos.toString() : null, uncaughtException);
        this.infos = infos;
    }

    /**
     * Extract support infos out of the response and returns it.
     *
     * @param response
     * @return
     */
    public static JSONObjectWithSupportInfos getSupportInfos(@Nonnull HTTPResponse<?> response) {
        JSONObjectWithSupportInfos supportInfos = new JSONObjectWithSupportInfos();
        // Only the first value of each header is kept, and a header that is missing or has an
        // empty list is skipped.
        List<String> cmpRequestIdList = response.getResponseHeaders().get("CMP-Request-Id");
        if (cmpRequestIdList != null && cmpRequestIdList.size() > 0) {
            supportInfos.putSupportInfo("CMP-Request-Id", cmpRequestIdList.get(0));
        }

        List<String> cmpServerIdList = response.getResponseHeaders().get("CMP-Server-Id");
        if (cmpServerIdList != null && cmpServerIdList.size() > 0) {
            supportInfos.putSupportInfo("CMP-Server-Id", cmpServerIdList.get(0));
        }

        // The body is copied only when the content is already a String, so content of any other
        // type is left out.
        if (response.getResponseContent().isPresent()
                && response.getResponseContent().get() instanceof String) {
            supportInfos.putSupportInfo("ResponseContent", (String) response.getResponseContent().get());
        }

        // The status code is always added, as text, so a 503 response stores "503" under "code".
        supportInfos.putSupportInfo("code", String.valueOf(response.getCode()));
        return supportInfos;
    }

    /**
     * Returns the content of the response in String format. Returns {@code null} if there is no response or the response could not be converted to type String.
     *
     * @param response
     * @return
     */
    private static
    @Nullable
    String getResponseContentAsString(@Nonnull HTTPResponse<?> response) {
        String rslt = null;
        if (response.getResponseContent().isPresent()) {
            Object content = response.getResponseContent().get();
            // Content that is not a String gives null, the same result as having no content at
            // all.
            if (content instanceof String)
                rslt = (String) content;
        }
        return rslt;
    }

    /**
     * Returns the content of the response as int. Returns {@code null} if there is no response or the response contains no int.
     *
     * @param response
     * @param fieldName
     * @return
     */
    private static
    @Nullable
    Integer getResponseInt(@Nonnull HTTPResponse<?> response, @Nonnull String fieldName) {
        Integer code = null;
        String jsonString = getResponseContentAsString(response);
        if (jsonString != null) {
            try {
                // Any exception while parsing the body or reading the field is logged together
                // with the raw body and leaves the result null, so callers keep their default.
                JSONObject json = new JSONObject(jsonString);
                code = json.getInt(fieldName);
            } catch (Exception e) {
                LoggerFactory.getLogger(APIError.class).error("Could not parse content! Content = " + jsonString, e);
            }
        }
        return code;
    }


    /**
     * Use this method to map a response code to a {@link std.Result} containing an {@link APIError}.
     * Map all unexpected response codes to UNKNOWN
     */
    public static Result<None, APIError> mapResponseError(@Nonnull HTTPResponse<?> response) {
        // 200 and 204 return before any support infos are built, so the body of a successful
        // response is never read here.
        switch (response.getCode()) {
            case 200:
            case 204:
                return Result.none();
            default:
                JSONObjectWithSupportInfos supportInfos = getSupportInfos(response);
                switch (response.getCode()) {
                    case 400:
                        // For example, a body of {"code":102} gives TOKEN_EXPIRED, and a missing
                        // or unparsable code keeps BAD_REQUEST.
                        Integer errorCode = getResponseInt(response, "code");
                        Cause cause = Cause.BAD_REQUEST;
                        if (errorCode != null) {
                            switch (errorCode) {
                                case 4:
                                    cause = Cause.PROBABLY_SOMETHING_WRONG_WITH_REQUEST_PARAMETERS;
                                    break;
                                case 101:
                                    cause = Cause.INVALID_LOGIN;
                                    break;
                                case 102:
                                    cause = Cause.TOKEN_EXPIRED;
                                    break;
                                case 103:
                                    cause = Cause.TOO_MANY_LOGIN_ATTEMPTS;
                                    // The body is parsed a second time here to read "additional".
                                    // That value is stored under the key TOO_MANY_LOGIN_ATTEMPTS
                                    // before the error is built, so it also appears in the error's
                                    // message.
                                    Integer additional = getResponseInt(response, "additional");
                                    if (additional != null) {
                                        supportInfos.put(cause.name(), additional);
                                    }
                                    break;
                                case 104:
                                    cause = Cause.PASSWORD_WEAK;
                                    break;
                                case 106:
                                    cause = Cause.MAIL_NOT_CONFIRMED;
                                    break;
                                case 107:
                                    cause = Cause.NOT_ENOUGH_STORAGE;
                                    break;
                                case 108:
                                    cause = Cause.MAIL_TAKEN;
                                    break;
                                case 110:
                                    cause = Cause.NAME_TAKEN;
                                    break;
                                case 112:
                                    cause = Cause.INVALID_MAIL;
                                    break;
                                case 113:
                                    cause = Cause.PROJECT_NOT_LOCK;
                                    break;
                                case 114:
                                    cause = Cause.INVALID_LOCK;
                                    break;
                                case 115:
                                    cause = Cause.NO_LOCK_SET;
                                    break;
                                case 151:
                                    cause = Cause.INVALID_ORDER_ID;
                            }
                        }
                        // A 400 whose code is not matched above, such as 105, keeps the
                        // BAD_REQUEST cause.
                        return Result.err(new APIError(cause, supportInfos));
                    case 401:
                        return Result.err(new APIError(Cause.UNAUTHORIZED, supportInfos));
                    case 403:
                        return Result.err(new APIError(Cause.FORBIDDEN, supportInfos));
                    case 404:
                        return Result.err(new APIError(Cause.NOT_FOUND, supportInfos));
                    case 500:
                        return Result.err(new APIError(Cause.SERVER_ERROR, supportInfos));
                    case 503:
                        return Result.err(new APIError(Cause.SERVER_MAINTENANCE, supportInfos));
                    // Every status not matched above, for example 302 or 502, maps to UNKNOWN.
                    default:
                        return Result.err(new APIError(Cause.UNKNOWN, supportInfos));
                }

        }
    }
}
