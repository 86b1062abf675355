package de.brilaro.cewe.applib.core.utils;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of designs of a product as the online assets list it, e.g. {"id":"category-wedding",
 * "priceClasses":[1,2], ...}.
 */
public class DesignCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String             mId;
    private final ArrayList<Integer> mPriceClasses = new ArrayList<>();

    /**
     * @param product the product (article) the category was asked for; "" for none
     */
    public DesignCategory(JSONObject json, String product) {
        mId = json.getString("id");
        JSONArray priceClasses = json.optJSONArray("priceClasses");
        if (priceClasses != null) {
            for (int i = 0; i < priceClasses.length(); i++) {
                mPriceClasses.add(priceClasses.getInt(i));
            }
        }
    }

    public String getId() {
        return mId;
    }

    /**
     * The price classes (add-on article ids) of the designs of the category.
     */
    public List<Integer> getPriceClasses() {
        return mPriceClasses;
    }
}
