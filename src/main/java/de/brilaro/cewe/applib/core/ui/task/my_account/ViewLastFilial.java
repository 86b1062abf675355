/*
 * Stacks up to three lines for a store: name, street, then zip and city. A line that comes out
 * empty is skipped, so a store without address data shows only its name.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;

/**
 * The store the user ordered from last: its name and address.
 */
public class ViewLastFilial extends LinearLayout {

    public ViewLastFilial(Context context, StoreLocation store) {
        super(context);
        setOrientation(VERTICAL);
        addLine(value(store.getName()));
        addLine(value(store.getStreet()));
        // trim drops the joining space when zip or city is missing; zip empty and city "X" gives
        // "X", and both empty gives a line that addLine skips.
        addLine((value(store.getZip()) + " " + value(store.getCity())).trim());
    }

    private void addLine(String text) {
        if (!text.isEmpty()) {
            TextView tv = new TextView(getContext());
            tv.setText(text);
            addView(tv);
        }
    }

    private static String value(InnerElementString element) {
        // A missing element or a missing value both count as empty text.
        return element == null || element.getValue() == null ? "" : element.getValue();
    }
}
