package de.brilaro.cewe.cmp2;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * The answer of the discovery endpoint: the base url of the service to use.
 */
public class CMPDiscovery {
    @Nonnull
    private final String url;

    public CMPDiscovery(JSONObject json) {
        url = json.getString("url");
    }

    public static CMPResponseFactory<CMPDiscovery> factory() {
        return body -> new CMPDiscovery(new JSONObject(body));
    }

    @Nonnull
    public String getUrl() {
        return url;
    }
}
