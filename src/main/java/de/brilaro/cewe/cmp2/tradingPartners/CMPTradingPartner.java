/*
 * Parses the service's trading partners: listFactory reads the body's "tradingPartners" array and
 * wraps each element, keeping only its integer "id".
 */
package de.brilaro.cewe.cmp2.tradingPartners;

import de.brilaro.cewe.cmp2.CMPResponseFactory;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A trading partner (key account) of the service.
 */
public class CMPTradingPartner {
    private final int id;

    public CMPTradingPartner(JSONObject json) {
        // Any other field of the element is ignored.
        id = json.getInt("id");
    }

    /**
     * Reads the "tradingPartners" array in server order.
     */
    public static CMPResponseFactory<List<CMPTradingPartner>> listFactory() {
        return body -> {
            JSONArray array = new JSONObject(body).getJSONArray("tradingPartners");
            List<CMPTradingPartner> result = new ArrayList<>();
            // Entries stay in array order; an empty array gives an empty list.
            for (int i = 0; i < array.length(); i++) {
                result.add(new CMPTradingPartner(array.getJSONObject(i)));
            }
            return result;
        };
    }

    public int getId() {
        return id;
    }
}
