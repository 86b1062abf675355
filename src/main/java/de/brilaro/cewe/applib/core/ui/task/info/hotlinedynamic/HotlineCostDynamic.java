/*
 * Holds one hotline cost entry read from a DOM element. The unit and currency come from attributes
 * and the numeric value from the element's text, while the cost type is supplied by the caller.
 * getCostString fills a localized format string with the value, the currency symbol and the
 * localized unit name. The two enums map the XML id strings to constants.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.core.i18n.CurrencyCode;

import org.w3c.dom.Element;

public class HotlineCostDynamic {
    private CostType mCostType;
    private CostUnit mCostUnit;
    private String mCurrency = null;
    private float mValue;

    /**
     * Float.valueOf throws NumberFormatException when the text is not a number. A unit attribute
     * that matches no CostUnit id leaves mCostUnit null.
     */
    HotlineCostDynamic(Element element, CostType costType) {
        this.mCostType = costType;
        this.mCostUnit = CostUnit.fromId(element.getAttribute("unit"));
        this.mCurrency = element.getAttribute("currency");
        this.mValue = Float.valueOf(element.getTextContent());
    }

    public CostType getCostType() {
        return mCostType;
    }

    public CostUnit getCostUnit() {
        return mCostUnit;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public float getValue() {
        return mValue;
    }


    /**
     * Format arguments, in order: the float value, the symbol looked up from the currency code,
     * and the unit label resolved from the unit's string resource.
     */
    public String getCostString(Context context) {
        return String.format(context.getResources().getString(R.string.hotline_cost_per_unit), mValue, CurrencyCode.getByCode(mCurrency).getSymbol(), context.getResources().getString(mCostUnit.getStrRes()));
    }

    enum CostUnit {
        CALL("call", R.string.hotline_cost_unit_call),
        MINUTE("minute", R.string.hotline_cost_unit_minute);

        String mId = "";
        int strRes = 0;

        CostUnit(String id, @StringRes int strRes) {
            this.mId = id;
            this.strRes = strRes;
        }

        /**
         * Scans the values linearly with a case-sensitive match. Null or an unmatched id gives
         * null; for example "minute" gives MINUTE, while "Minute" gives null.
         */
        @Nullable
        public static CostUnit fromId(String id) {
            if (id == null) {
                return null;
            }
            for (CostUnit unit : CostUnit.values()) {
                if (unit.mId.equals(id)) {
                    return unit;
                }
            }
            return null;
        }

        @StringRes
        public int getStrRes() {
            return strRes;
        }
    }

    enum CostType {
        LANDLINE("landline"),
        MOBILE("mobile");

        String mId = "";

        CostType(String id) {
            this.mId = id;
        }

        /**
         * Same lookup as CostUnit.fromId: "mobile" gives MOBILE, and null or any other text gives
         * null.
         */
        @Nullable
        public static CostType fromId(String id) {
            if (id == null) {
                return null;
            }
            for (CostType type : CostType.values()) {
                if (type.mId.equals(id)) {
                    return type;
                }
            }
            return null;
        }
    }
}
