package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;

/**
 * The info texts of the variants of a product (see {@link SubProductInfo}).
 */
public final class AdapterSubProductInfo {
    private AdapterSubProductInfo() {
    }

    /**
     * e.g. "Delivery in 3-5 days"
     */
    public static String getDeliveryString(String deliveryInDays, Context context) {
        return context.getString(R.string.st_tile_delivery_in_days, deliveryInDays);
    }

    /**
     * The highest number of pages and the delivery time, in two lines.
     */
    public static String getPagesAndDeliveryString(int maxPages, String deliveryInDays, Context context) {
        return context.getString(R.string.number_of_pages) + ": " + maxPages + "\n" + getDeliveryString(deliveryInDays, context);
    }
}
