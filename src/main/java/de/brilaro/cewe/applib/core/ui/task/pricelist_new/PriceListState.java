package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import de.brilaro.cewe.resources.ArticleCategory;

/**
 * Where the user is in the price list: the step and what was chosen in the steps before.
 */
public class PriceListState {
    /**
     * The steps of the price list, in order.
     */
    public enum CurrentState {
        CATEGORIES, FORMAT_OR_TYPE, PAPER, COVER_OR_SIZE, PRICELIST
    }

    private CurrentState        mCurrentState = CurrentState.CATEGORIES;
    private PriceListCategories mPriceListCategory;
    private ArticleCategory[]   mArticleCategoryToShowInPriceList;
    private int                 mArticleNrToShowInPriceList = -1;
    private Object              mProductSpecificState;

    public CurrentState getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(CurrentState currentState) {
        mCurrentState = currentState;
    }

    public PriceListCategories getPriceListCategory() {
        return mPriceListCategory;
    }

    public void setPriceListCategory(PriceListCategories priceListCategory) {
        mPriceListCategory = priceListCategory;
    }

    /**
     * The article categories whose prices are shown, or null.
     */
    public ArticleCategory[] getArticleCategoryToShowInPriceList() {
        return mArticleCategoryToShowInPriceList;
    }

    public void setArticleCategoryToShowInPriceList(ArticleCategory[] categories) {
        mArticleCategoryToShowInPriceList = categories;
    }

    /**
     * @param category null for none
     */
    public void setArticleCategoryToShowInPriceList(ArticleCategory category) {
        mArticleCategoryToShowInPriceList = category == null ? null : new ArticleCategory[]{category};
    }

    /**
     * The article whose prices are shown, -1 for none.
     */
    public int getArticleNrToShowInPriceList() {
        return mArticleNrToShowInPriceList;
    }

    public void setArticleNrToShowInPriceList(int articleNr) {
        mArticleNrToShowInPriceList = articleNr;
    }

    /**
     * What a product's own steps remember (null for nothing).
     */
    public void setProductSpecificState(Object state) {
        mProductSpecificState = state;
    }
}
