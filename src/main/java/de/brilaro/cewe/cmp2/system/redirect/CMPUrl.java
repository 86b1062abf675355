/*
 * Holds the one url a service response carries: factory parses the response body as a JSON object,
 * and the constructor keeps its "url" string for getUrl.
 */
package de.brilaro.cewe.cmp2.system.redirect;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONObject;

import javax.annotation.Nonnull;

/**
 * A url the service answers with.
 */
public class CMPUrl {
    @Nonnull
    private final String url;

    public CMPUrl(JSONObject json) {
        url = json.getString("url");
    }

    public static CMPResponseFactory<CMPUrl> factory() {
        return body -> new CMPUrl(new JSONObject(body));
    }

    @Nonnull
    public String getUrl() {
        return url;
    }
}
