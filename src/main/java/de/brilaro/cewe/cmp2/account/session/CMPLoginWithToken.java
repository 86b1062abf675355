package de.brilaro.cewe.cmp2.account.session;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * Login parameters with login name and the id of a refresh token from an earlier login.
 */
public class CMPLoginWithToken {
    @Nonnull
    private final String login;
    @Nonnull
    private final String deviceName;
    @Nonnull
    private final String refreshToken;

    public CMPLoginWithToken(@Nonnull String login, @Nonnull String deviceName, @Nonnull String refreshToken) {
        this.login = login;
        this.deviceName = deviceName;
        this.refreshToken = refreshToken;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("login", login);
        json.put("deviceName", deviceName);
        json.put("refreshToken", refreshToken);
        return json;
    }
}
