package de.brilaro.cewe.applib.print.view.accordion;

import android.view.View;

/**
 * One entry of a {@link ViewAccordion}: a header that stays visible and the content that it
 * expands.
 */
public class AccordionEntry {
    private final View mHeader;
    private final View mExpandableContent;

    public AccordionEntry(View header, View expandableContent) {
        mHeader = header;
        mExpandableContent = expandableContent;
    }

    public View getHeader() {
        return mHeader;
    }

    public View getExpandableContent() {
        return mExpandableContent;
    }
}
