package de.brilaro.cewe.cmp2.exceptions;

import javax.annotation.Nullable;

/**
 * The login succeeded but the account is restricted (expired); the url, if known, is the page where
 * the customer can reactivate it.
 */
public class SessionRestrictedException extends Exception {
    @Nullable
    private final String url;

    public SessionRestrictedException(@Nullable String url) {
        super("session is restricted" + (url != null ? ", see " + url : ""));
        this.url = url;
    }

    @Nullable
    public String getRedirectUri() {
        return url;
    }
}
