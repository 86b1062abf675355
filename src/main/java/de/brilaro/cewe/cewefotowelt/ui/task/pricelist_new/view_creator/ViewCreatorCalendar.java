/*
 * Reuses the article-list price step unchanged for the calendar section: only a constructor is
 * declared, so the format list, row clicks and table title all come from ViewCreatorArticleList.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.pricelist_new.view_creator;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.resources.ArticleProvider;

/**
 * The price list of the calendars: one row per format, then its price table.
 */
public class ViewCreatorCalendar extends ViewCreatorArticleList {
    public ViewCreatorCalendar(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider,
                         ArticleProvider articleProvider, ViewCreatorPricelist genericCreator) {
        super(controller, stringProvider, articleProvider, genericCreator);
    }
}
