package de.brilaro.cewe.applib.core;

import android.content.Context;

import de.brilaro.cewe.applib.print.util.UtilXtciPrintArticles;

/**
 * Names of product groups as the product data decides them.
 */
public final class ProductData {

    private ProductData() {
    }

    /**
     * The name of the photo prints: the premium name when a premium photo print article is
     * allowed.
     */
    public static String getPhotoprintProductName(Context context) {
        return UtilXtciPrintArticles.getPhotoprintProductName(context);
    }
}
