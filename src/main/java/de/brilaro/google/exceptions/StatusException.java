package de.brilaro.google.exceptions;

/**
 * The service answered with a status other than success; the body, which usually describes the
 * error as JSON, is kept as status content.
 */
public class StatusException extends GoogleException {
    private final int mResponseCode;
    private final String mStatusContent;

    public StatusException(int responseCode, String statusContent) {
        super("HTTP Error " + responseCode);
        mResponseCode = responseCode;
        mStatusContent = statusContent;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getStatusContent() {
        return mStatusContent;
    }
}
