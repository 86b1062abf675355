package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A session of a customer, as the login returns it: the session itself (cldId, validity, whether it
 * is restricted or upload-only), the user and, when requested, a refresh token for later logins.
 * The raw JSON is kept, so a session can be stored and rebuilt.
 */
public class CMPSession {
    @Nonnull
    private final JSONObject rawJSON;
    @Nonnull
    private final Session session;
    @Nullable
    private final User user;
    @Nullable
    private final RefreshToken refreshToken;

    public CMPSession(@Nonnull JSONObject rawJSON) {
        this.rawJSON = rawJSON;
        this.session = new Session(rawJSON.getJSONObject("session"));
        JSONObject u = rawJSON.optJSONObject("user");
        this.user = u != null ? new User(u) : null;
        JSONObject t = rawJSON.optJSONObject("refreshToken");
        this.refreshToken = t != null ? new RefreshToken(t) : null;
    }

    @Nonnull
    public static CMPResponseFactory<CMPSession> factory() {
        return body -> new CMPSession(new JSONObject(body));
    }

    @Nonnull
    public JSONObject getRawJSON() {
        return rawJSON;
    }

    @Nonnull
    public Session getSession() {
        return session;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public RefreshToken getRefreshToken() {
        return refreshToken;
    }

    public static class Session {
        @Nonnull
        private final String cldId;
        private final long validUntil;
        private final boolean restricted;
        private final boolean uploadOnly;

        Session(JSONObject json) {
            // a missing id reads as "", which the API treats as not logged in
            cldId = json.optString("cldId", "");
            validUntil = json.optLong("validUntil", 0);
            restricted = json.optBoolean("restricted", false);
            uploadOnly = json.optBoolean("uploadOnly", false);
        }

        @Nonnull
        public String getCldId() {
            return cldId;
        }

        /**
         * End of validity in epoch milliseconds.
         */
        public long getValidUntil() {
            return validUntil;
        }

        /**
         * A restricted session belongs to an account that has expired (e.g. its storage plan).
         */
        public boolean isRestricted() {
            return restricted;
        }

        /**
         * An upload-only session may create and fill projects but not read the account's content.
         */
        public boolean isUploadOnly() {
            return uploadOnly;
        }
    }

    public static class User {
        @Nullable
        private final String login;

        User(JSONObject json) {
            login = json.optString("login", null);
        }

        @Nullable
        public String getLogin() {
            return login;
        }
    }

    public static class RefreshToken {
        @Nonnull
        private final String id;

        RefreshToken(JSONObject json) {
            id = json.getString("id");
        }

        @Nonnull
        public String getId() {
            return id;
        }
    }
}
