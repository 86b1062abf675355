/*
 * Wraps one locale entry of the service and turns a successful response body into a list of them;
 * the factory is what an endpoint call hands that body to.
 */
package de.brilaro.cewe.cmp2.account.cmpLocales;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A locale of the service, e.g. "de_DE".
 */
public class CMPLocale {
    @Nonnull
    private final String locale;

    public CMPLocale(JSONObject json) {
        locale = json.getString("locale");
    }

    /**
     * Reads the "locales" array in server order.
     */
    public static CMPResponseFactory<List<CMPLocale>> listFactory() {
        // Example: {"locales":[{"locale":"de_DE"},{"locale":"fr_FR"}]} gives two entries in that
        // order, and an empty array gives an empty list.
        return body -> {
            JSONArray array = new JSONObject(body).getJSONArray("locales");
            List<CMPLocale> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(new CMPLocale(array.getJSONObject(i)));
            }
            return result;
        };
    }

    @Nonnull
    public String getLocale() {
        return locale;
    }
}
