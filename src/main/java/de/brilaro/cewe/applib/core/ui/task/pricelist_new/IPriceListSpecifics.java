package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleProvider;

/**
 * What an app offers in the price list: which categories have their own steps, and who builds
 * them.
 */
public interface IPriceListSpecifics {
    boolean isViewCreatorAvailable(PriceListCategories priceListCategory);

    /**
     * @return null for a category without own steps
     */
    IViewCreator getViewCreatorForCategory(PriceListCategories priceListCategory, UIController controller,
                                           AbsUIS_PriceList.IStringProviderPriceList stringProvider, ArticleProvider articleProvider,
                                           ViewCreatorPricelist viewCreatorPricelist);
}
