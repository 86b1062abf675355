package de.brilaro.cewe.cmp2.account.sso.session;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * Parameters of a login with an order system token; the session comes with a refresh token.
 */
public class CMPXTCILogin {
    @Nonnull
    private final String deviceName;

    public CMPXTCILogin(@Nonnull String deviceName) {
        this.deviceName = deviceName;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("deviceName", deviceName);
        json.put("requestRefreshToken", true);
        return json;
    }
}
