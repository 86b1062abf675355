/*
 * Holds, in final fields, a price note type, a category to preselect and the price list categories
 * to list. The getters return the values exactly as they were passed in.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.resources.ArticleCategory;

import java.util.List;

/**
 * Which price note a start screen page shows, and what the price list opened from it selects.
 */
public class DisclaimerConfig {
    private final PriceDisclaimer.DisclaimerType mDisclaimerType;
    private final ArticleCategory                mArticleCategoryToSelect;
    /**
     * The list is kept as passed, not copied, so later changes by its owner show through the
     * getter.
     */
    private final List<PriceListCategories>      mCategoriesToShow;

    /**
     * No argument is checked, so any of the three may be null.
     */
    public DisclaimerConfig(PriceDisclaimer.DisclaimerType disclaimerType, ArticleCategory articleCategoryToSelect,
                            List<PriceListCategories> categoriesToShow) {
        mDisclaimerType = disclaimerType;
        mArticleCategoryToSelect = articleCategoryToSelect;
        mCategoriesToShow = categoriesToShow;
    }

    public PriceDisclaimer.DisclaimerType getDisclaimerType() {
        return mDisclaimerType;
    }

    public ArticleCategory getArticleCategoryToSelectInPriceList() {
        return mArticleCategoryToSelect;
    }

    public List<PriceListCategories> getPriceListCategoriesToShowInPriceList() {
        return mCategoriesToShow;
    }
}
