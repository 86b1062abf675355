/*
 * Parses the salutations of a locale: listFactory reads the body's "salutations" array and builds
 * one entry for each element. Each entry keeps the "value" that is sent to the service and the
 * "text" that is shown for it.
 */
package de.brilaro.cewe.cmp2.textResources.userConfigTextResources;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A salutation: the value sent to the service and its text in the locale asked for.
 */
public class CMPTextResourceSalutation {
    @Nonnull
    private final String value;
    @Nonnull
    private final String text;

    public CMPTextResourceSalutation(JSONObject json) {
        // Both strings are read when the entry is built, so every entry holds its value and its
        // text.
        value = json.getString("value");
        text = json.getString("text");
    }

    /**
     * Reads the "salutations" array in server order.
     */
    public static CMPResponseFactory<List<CMPTextResourceSalutation>> listFactory() {
        return body -> {
            JSONArray array = new JSONObject(body).getJSONArray("salutations");
            List<CMPTextResourceSalutation> result = new ArrayList<>();
            // The index loop keeps the server's order; an empty array gives an empty list, not
            // null.
            for (int i = 0; i < array.length(); i++) {
                result.add(new CMPTextResourceSalutation(array.getJSONObject(i)));
            }
            return result;
        };
    }

    @Nonnull
    public String getValue() {
        return value;
    }

    @Nonnull
    public String getText() {
        return text;
    }
}
