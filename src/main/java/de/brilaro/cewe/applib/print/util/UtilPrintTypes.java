package de.brilaro.cewe.applib.print.util;

import android.content.Context;

import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * The print articles that the app offers for the photo machines in the stores.
 */
public final class UtilPrintTypes {

    private UtilPrintTypes() {
    }

    /**
     * @return the allowed instant print articles of the product data
     */
    public static List<Integer> getSupportedDfmPrintArticles(Context context) {
        return UtilXtciPrintArticles.getAllowedArticles(context, ArticleCategory.InstantPrint);
    }
}
