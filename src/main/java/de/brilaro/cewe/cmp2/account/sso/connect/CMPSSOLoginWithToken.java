package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * Proof of the cloud account for a connect call: its login and a refresh token id.
 */
public class CMPSSOLoginWithToken {
    @Nonnull
    private final String login;
    @Nonnull
    private final String refreshToken;

    public CMPSSOLoginWithToken(@Nonnull String login, @Nonnull String refreshToken) {
        this.login = login;
        this.refreshToken = refreshToken;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("login", login);
        json.put("refreshToken", refreshToken);
        return json;
    }
}
