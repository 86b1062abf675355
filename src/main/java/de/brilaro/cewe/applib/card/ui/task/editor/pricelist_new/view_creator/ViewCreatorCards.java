package de.brilaro.cewe.applib.card.ui.task.editor.pricelist_new.view_creator;

import android.view.View;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorAllCategories;
import de.brilaro.cewe.resources.ArticleCategory;

/**
 * The price list of the cards: the greeting cards in one price table (the table lists the articles
 * that are in all the categories it is given, and sorts and titles greeting cards by that category).
 */
public class ViewCreatorCards extends ViewCreatorAllCategories {

    @Override
    public View createFormatOrTypeView(PriceListState state, View.OnClickListener onNext) {
        state.setArticleCategoryToShowInPriceList(ArticleCategory.GreetingCard);
        return null;
    }
}
