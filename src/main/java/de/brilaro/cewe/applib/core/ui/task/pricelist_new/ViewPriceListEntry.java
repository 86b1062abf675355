package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of a list in the price list: a title and, at the right, a price (if set).
 */
public class ViewPriceListEntry extends LinearLayout {
    private final TextView mTitle;
    private final TextView mPrice;

    public ViewPriceListEntry(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new TextView(context);
        mPrice = new TextView(context);
        mPrice.setVisibility(GONE);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mPrice, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * @param price null or empty hides the price
     */
    public void setPrice(String price) {
        mPrice.setText(price);
        mPrice.setVisibility(price == null || price.isEmpty() ? GONE : VISIBLE);
    }
}
