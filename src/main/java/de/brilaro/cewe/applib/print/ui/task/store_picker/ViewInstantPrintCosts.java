/*
 * Builds a padded vertical list with one row per article, in the given order. Each row puts the
 * article name on the left, taking the spare width, and the formatted first base price at the
 * right end. getPriceText returns "" when there is no price or formatting throws
 * EntityNotFoundException, so that row shows only the name.
 */
package de.brilaro.cewe.applib.print.ui.task.store_picker;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.core.i18n.Money;

import java.util.List;

/**
 * The instant print prices of a store: one row per print article with its name and the store's
 * price for one print. Articles without a price show the name alone.
 */
public class ViewInstantPrintCosts extends LinearLayout {

    public ViewInstantPrintCosts(Context context, List<Article> articles, ArticleProvider articleProvider) {
        super(context);
        setOrientation(VERTICAL);
        // Turns 8 dp into pixels, e.g. density 2.0 gives 16 px on each side.
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        for (Article article : articles) {
            addView(createRow(context, article.getName(), getPriceText(context, article, articleProvider)),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * @return the article's first base price in the store's data, formatted, or "" if it has none
     */
    static String getPriceText(Context context, Article article, ArticleProvider articleProvider) {
        // A null price container or an empty price list gives "", the same as a failed lookup
        // further down.
        if (article.getBasePrices() == null || article.getBasePrices().getPrices().isEmpty()) {
            return "";
        }
        // Only the first price is shown, whatever other prices the list holds.
        Price price = article.getBasePrices().getPrices().get(0);
        try {
            return Formatter.formatMoney(context, Money.moneyOf(articleProvider.getCurrency(), price.getPrice()), Asterisks.LEVEL_ONE);
        } catch (EntityNotFoundException e) {
            return "";
        }
    }

    private static LinearLayout createRow(Context context, String name, String price) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        TextView nameView = new TextView(context);
        nameView.setText(name);
        // Zero width with weight 1 gives the name all the width that the price does not use.
        row.addView(nameView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView priceView = new TextView(context);
        priceView.setText(price);
        priceView.setGravity(Gravity.END);
        row.addView(priceView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
