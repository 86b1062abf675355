/*
 * Builds the staffed times of one phone line from a DOM element: the disclaimer attribute maps to
 * a DisclaimerType and each period element becomes a HotlineAvailabilityPeriod, all read once in
 * the constructor.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * When a phone line is staffed: its "period" children and an optional disclaimer (attribute
 * "disclaimer").
 */
public class HotlineAvailability {
    private final List<HotlineAvailabilityPeriod> mAvailabilityPeriodList = new ArrayList<>();
    private final DisclaimerType mDisclaimerType;

    HotlineAvailability(Element element) {
        mDisclaimerType = DisclaimerType.fromId(element.getAttribute("disclaimer"));
        // getElementsByTagName matches period elements at any depth below this element, not only
        // direct children, in document order.
        NodeList periods = element.getElementsByTagName("period");
        for (int i = 0; i < periods.getLength(); ++i) {
            mAvailabilityPeriodList.add(new HotlineAvailabilityPeriod((Element) periods.item(i)));
        }
    }

    public List<HotlineAvailabilityPeriod> getAvailabilityPeriodList() {
        return mAvailabilityPeriodList;
    }

    @Nullable
    public DisclaimerType getDisclaimerType() {
        return mDisclaimerType;
    }

    enum DisclaimerType {
        EXCLUDE_BANK_HOLIDAYS("exclude_bank_holidays"),
        EXTENDED_XMAS("extended_xmas");

        String mId;

        DisclaimerType(String id) {
            this.mId = id;
        }

        /**
         * Returns null when no constant's id equals the given one, so an absent or unknown
         * disclaimer attribute yields null; a null id also yields null because equals is called on
         * the constant's id.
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
