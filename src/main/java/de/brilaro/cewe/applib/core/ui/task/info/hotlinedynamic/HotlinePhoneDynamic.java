/*
 * Reads a hotline phone entry from a DOM element. The number nodes are kept as a NodeList and read
 * lazily, while each costs and availability descendant is wrapped at once into HotlineCostsDynamic
 * and HotlineAvailability objects in document order. The list getters return the internal lists
 * themselves.
 */
package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HotlinePhoneDynamic {
    private List<HotlineCostsDynamic> mHotlineCostsDynamicList = new ArrayList<>();
    private List<HotlineAvailability> mHotlineAvailabilities = new ArrayList<>();
    private NodeList mNumber;

    HotlinePhoneDynamic(Element element) {
        // The search covers descendants at any depth, not only direct children, and the same holds
        // for costs and availability below.
        mNumber = element.getElementsByTagName("number");

        NodeList costs = element.getElementsByTagName("costs");
        if (costs != null && costs.getLength() > 0) {
            for (int i = 0; i < costs.getLength(); ++i) {
                mHotlineCostsDynamicList.add(new HotlineCostsDynamic((Element) costs.item(i)));
            }
        }

        NodeList availabilities = element.getElementsByTagName("availability");
        if (availabilities != null && availabilities.getLength() > 0) {
            for (int i = 0; i < availabilities.getLength(); ++i) {
                mHotlineAvailabilities.add(new HotlineAvailability((Element) availabilities.item(i)));
            }
        }
    }

    /**
     * Returns the text of the first number element, or null when there is none.
     */
    @Nullable
    public String getNumber() {
        if (mNumber == null || mNumber.getLength() == 0) {
            return null;
        }
        return mNumber.item(0).getTextContent();
    }

    public List<HotlineCostsDynamic> getHotlineCostsDynamicList() {
        return mHotlineCostsDynamicList;
    }

    public List<HotlineAvailability> getHotlineAvailabilities() {
        return mHotlineAvailabilities;
    }
}
