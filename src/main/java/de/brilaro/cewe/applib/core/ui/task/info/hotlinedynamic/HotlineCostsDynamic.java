/*
 * Reads the costs of one phone line from a DOM element in the constructor: the disclaimer
 * attribute maps to a DisclaimerType, and each cost element is sorted by its type into the
 * landline or mobile slot as a HotlineCostDynamic.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.support.annotation.Nullable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The costs of one phone line: a disclaimer type (attribute "disclaimer") and one "cost" child per
 * cost type (attribute "type": landline or mobile).
 */
public class HotlineCostsDynamic {
    private final DisclaimerType mDisclaimerType;
    /**
     * Stays null when no cost element of that type is found; if several match, the last one in
     * document order wins.
     */
    private HotlineCostDynamic mLandlineCosts;
    private HotlineCostDynamic mMobileCosts;

    HotlineCostsDynamic(Element element) {
        mDisclaimerType = DisclaimerType.fromId(element.getAttribute("disclaimer"));
        NodeList costs = element.getElementsByTagName("cost");
        for (int i = 0; i < costs.getLength(); ++i) {
            Element cost = (Element) costs.item(i);
            // Cost elements at any depth count; a type that is neither LANDLINE nor MOBILE, null
            // included, is skipped without error.
            HotlineCostDynamic.CostType type = HotlineCostDynamic.CostType.fromId(cost.getAttribute("type"));
            if (type == HotlineCostDynamic.CostType.LANDLINE) {
                mLandlineCosts = new HotlineCostDynamic(cost, type);
            } else if (type == HotlineCostDynamic.CostType.MOBILE) {
                mMobileCosts = new HotlineCostDynamic(cost, type);
            }
        }
    }

    @Nullable
    public DisclaimerType getDisclaimerType() {
        return mDisclaimerType;
    }

    @Nullable
    public HotlineCostDynamic getLandlineCosts() {
        return mLandlineCosts;
    }

    @Nullable
    public HotlineCostDynamic getMobileCosts() {
        return mMobileCosts;
    }

    enum DisclaimerType {
        COMMON("common"),
        MOBILE_VARYING("mobile_varying"),
        LANDLINE_FREE("landline_free"),
        ALL_NATIONAL_RATE("all_national_rate");

        String mId;

        DisclaimerType(String id) {
            this.mId = id;
        }

        /**
         * Null when no id matches, which covers an absent or unknown attribute.
         */
        @Nullable
        public static DisclaimerType fromId(String id) {
            for (DisclaimerType type : values()) {
                if (type.mId.equals(id)) {
                    return type;
                }
            }
            return null;
        }
    }
}
