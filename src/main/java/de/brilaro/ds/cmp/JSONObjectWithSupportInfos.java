/*
 * Extends a JSON object with a separate key-to-text map of support information, kept apart from
 * the JSON content. The map can be rendered as a parenthesised suffix for messages.
 */
package de.brilaro.ds.cmp;

import de.brilaro.core.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class JSONObjectWithSupportInfos extends JSONObject {


    /**
     * This map is package-visible and not part of the JSON data. Putting the same key again
     * replaces its text.
     */
    Map<String, String> supportInfoMap = new HashMap<>();
    public JSONObjectWithSupportInfos() {
        super();
    }
    public JSONObjectWithSupportInfos(String json) {
        super(json);
    }
    public void putSupportInfo(String key, String supportInfo) {
        supportInfoMap.put(key,supportInfo);
    }

    public String getSupportInfo(String key) {
         return supportInfoMap.get(key);
    }

    /**
     * An empty map yields "" so callers can always append the result. Otherwise the output looks
     * like " (k1: v1, k2: v2)". Because HashMap order is unspecified, the pair order can vary
     * between runs.
     */
    public String getSupportInfoString() {
        StringBuilder sb = new StringBuilder();
        if (supportInfoMap.isEmpty()) {
            return "";
        }
        sb.append(" (");
        boolean firstElement = true;
        for(String keyIt : supportInfoMap.keySet()) {
            if (!firstElement) {
                sb.append(", ");
            }
            sb.append(keyIt);
            sb.append(": ");
            sb.append(supportInfoMap.get(keyIt));
            if (firstElement) {
                firstElement = false;
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
