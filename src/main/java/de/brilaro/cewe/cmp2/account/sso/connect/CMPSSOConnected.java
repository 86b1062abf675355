package de.brilaro.cewe.cmp2.account.sso.connect;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nullable;

/**
 * Whether a token of the order system is connected: the login of the connected cloud account, or
 * null.
 */
public class CMPSSOConnected {
    @Nullable
    private final String connected;

    public CMPSSOConnected(JSONObject json) {
        connected = json.optString("connected", null);
    }

    public static CMPResponseFactory<CMPSSOConnected> factory() {
        return body -> new CMPSSOConnected(new JSONObject(body));
    }

    @Nullable
    public String getConnected() {
        return connected;
    }
}
