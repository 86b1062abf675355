/*
 * Numbers price list footnotes in the order they are first asked for, and renders the inline
 * superscript markers and the matching footnote block as HTML strings. The list holds one entry
 * for each FootnoteType, numbered -1 until used. getFootnoteAddon assigns numbers, and
 * createFootnoteText lists the assigned ones in numeric order.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides advanced features for organizing footnotes in the price list screens
 *
 */
public class PriceListFootnoteManager {

    public enum FootnoteType {QUANTITY_SURCHARGE, SHIPPING_COSTS, DELIVERY_DAYS, DELIVERY_WILL_GET_LONGER}

    List<Footnote> mFootnotes;
    UIController mController;

    public PriceListFootnoteManager(UIController controller) {
        mController = controller;
        reset();
    }

    /**
     * Builds a fresh list, so every footnote becomes unassigned and numbering restarts at 1.
     */
    public void reset() {
        mFootnotes = new ArrayList<Footnote>();
        mFootnotes.add(new Footnote(FootnoteType.QUANTITY_SURCHARGE, R.string.pl_footnote_quantity_surcharge));
        mFootnotes.add(new Footnote(FootnoteType.SHIPPING_COSTS, R.string.pl_footnote_shipping_costs));
        mFootnotes.add(new Footnote(FootnoteType.DELIVERY_DAYS, R.string.pl_footnote_delivery_days));
        mFootnotes.add(new Footnote(FootnoteType.DELIVERY_WILL_GET_LONGER, R.string.pl_footnote_adds_to_delivery_days));
    }

    static class Footnote {
        /**
         * -1 marks a footnote that has not yet been given a number.
         */
        private int mNumber = -1;
        private int mStringRes;
        private FootnoteType mType;

        public int getNumber() {
            return mNumber;
        }

        public void setNumber(int number) {
            this.mNumber = number;
        }

        public int getStringRes() {
            return mStringRes;
        }

        public FootnoteType getType() {
            return mType;
        }

        public Footnote(FootnoteType type, int stringRes) {
            mStringRes = stringRes;
            mType = type;
        }
    }

    /**
     * One above the highest number assigned so far: with none assigned it gives 1, and with 1 and
     * 2 assigned it gives 3.
     */
    private int getLowestAvailableFootnote() {
        int highestNumber = 0;
        for (Footnote footnote : mFootnotes) {
            if (footnote.getNumber() != -1 && footnote.getNumber() > highestNumber) {
                highestNumber = footnote.getNumber();
            }
        }

        return ++highestNumber;
    }

    /**
     * Provides a footnote number for the desired textview. The number is assigned on first use,
     * following all numbers already assigned.
     *
     * @return formatted footnote as text
     */
    public String getFootnoteAddon(FootnoteType type) {
        // Example: asking first for SHIPPING_COSTS gives 1, then QUANTITY_SURCHARGE gives 2, and
        // asking again for SHIPPING_COSTS gives 1. A type not in the list yields an empty string.
        String combined = "";

        for (Footnote footnote : mFootnotes) {
            if (footnote.getType() == type) {
                if (footnote.getNumber() == -1) {
                    // fix this footnote
                    int newFootnoteNumber = getLowestAvailableFootnote();
                    footnote.setNumber(newFootnoteNumber);
                }
                combined = (combined + "<small><small><sup>&nbsp;" + footnote.getNumber() + "</sup></small></small>");
                break; // optimization
            }
        }

        return combined;
    }

    public String createFootnoteText() {
        String combined = "";

        List<Footnote> footnotes = mFootnotes;
        int size = footnotes.size();

        // Numbers are assigned one after another from 1, so looping 1 to the list size finds every
        // assigned footnote in order; the result is empty when none is assigned.
        for (int i = 1; i <= size; i++) {
            for (Footnote footnote : footnotes) {
                if (footnote.getNumber() != -1 && footnote.getNumber() == i) {
                    combined += "<small><small><sup>" + footnote.getNumber() + "</sup></small></small>&nbsp;" + mController.getContext().getString(footnote.getStringRes()) + "<br>";
                }
            }
        }
        return combined;
    }
}
