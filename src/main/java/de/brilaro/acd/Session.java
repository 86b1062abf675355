package de.brilaro.acd;

import de.brilaro.httpclient.HTTPRequestBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A signed-in access to the cloud drive: the account's endpoint, its access token and options.
 */
public class Session {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    private final Service mService;
    private final Endpoint mEndpoint;
    private final String mAccessToken;
    private final boolean mOptionSimulateImagePreRotate;

    Session(Service service, Endpoint endpoint, String accessToken, boolean optionSimulateImagePreRotate) {
        mService = service;
        mEndpoint = endpoint;
        mAccessToken = accessToken;
        mOptionSimulateImagePreRotate = optionSimulateImagePreRotate;
    }

    public Service getService() {
        return mService;
    }

    Endpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * When set, images are delivered as the server's rendition, which has its orientation applied.
     */
    public boolean isOptionSimulateImagePreRotate() {
        return mOptionSimulateImagePreRotate;
    }

    /**
     * A request builder that carries the session's authorization.
     */
    public HTTPRequestBuilder http() {
        return new HTTPRequestBuilder().putHeader("Authorization", "Bearer " + mAccessToken);
    }

    /**
     * Parses a server date (ISO 8601, UTC when no zone is given) into milliseconds, or returns
     * fallback when the text is missing or not such a date.
     */
    public long parseDateOptAsLong(String date, long fallback) {
        if (date == null || date.isEmpty()) {
            return fallback;
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(date).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return fallback;
    }

    public int parseIntOpt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
