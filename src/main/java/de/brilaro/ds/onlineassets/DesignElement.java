/*
 * Wraps a design element's JSON object and reads each property from it on every call rather than
 * copying values into fields. The getters therefore reflect whatever the shared object holds at
 * call time. The list getters all go through strings, which builds a new list on each call.
 */
package de.brilaro.ds.onlineassets;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

/**
 * A design element (layout, background, clip art, ...) as the design element server describes it.
 */
public class DesignElement {
    /**
     * The backing object is never copied: getters read it live, and getJson hands out this same
     * instance.
     */
    private final JSONObject mJson;

    public DesignElement(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public int getDesignElementId() {
        return mJson.optInt("designElementId");
    }

    public String getName() {
        return mJson.optString("name", null);
    }

    public String getCategory() {
        return mJson.optString("category", null);
    }

    public String getProductionId() {
        return mJson.optString("productionId", "");
    }

    public int getScore() {
        return mJson.optInt("score");
    }

    public int getCustomScore() {
        return mJson.optInt("customScore");
    }

    /**
     * @return the number of page orientations the element supports
     */
    public int getOrientations() {
        return mJson.optInt("orientations");
    }

    public long getLastChanged() {
        return mJson.optLong("lastChanged");
    }

    /**
     * @return null if the element is released
     */
    public String getStatus() {
        return mJson.optString("status", null);
    }

    public List<String> getDesignFamilies() {
        return strings("designFamilies");
    }

    public List<String> getFeatures() {
        return strings("features");
    }

    public List<String> getStylePreviewCounts() {
        return strings("stylePreviewCounts");
    }

    public List<String> getSupportedOrientations() {
        return strings("supportedOrientations");
    }

    /**
     * Returns null rather than an empty list when the key holds no array, so callers can tell an
     * absent property from an empty one. Because each call builds a new list, changing that list
     * does not touch the JSON.
     */
    private List<String> strings(String name) {
        JSONArray a = mJson.optJSONArray(name);
        if (a == null) {
            return null;
        }
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getString(i));
        }
        return l;
    }
}
