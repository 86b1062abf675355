package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * Login parameters with login name and password.
 */
public class CMPLoginWithPassword {
    @Nonnull
    private final String login;
    @Nonnull
    private final String deviceName;
    @Nonnull
    private final String password;
    private final boolean requestRefreshToken;

    /**
     * @param requestRefreshToken true to get a refresh token with the session, for later logins without password
     */
    public CMPLoginWithPassword(@Nonnull String login, @Nonnull String deviceName, @Nonnull String password, boolean requestRefreshToken) {
        this.login = login;
        this.deviceName = deviceName;
        this.password = password;
        this.requestRefreshToken = requestRefreshToken;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("login", login);
        json.put("deviceName", deviceName);
        json.put("password", password);
        json.put("requestRefreshToken", requestRefreshToken);
        return json;
    }
}
