package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.view.View;

/**
 * For sections without steps of their own: the price list shows all article categories of the
 * section at once. No view is made here, so the price list goes straight on to the price table.
 */
public class ViewCreatorAllCategories implements IViewCreator {

    @Override
    public View createFormatOrTypeView(PriceListState state, View.OnClickListener onNext) {
        state.setArticleCategoryToShowInPriceList(state.getPriceListCategory().getArticleCategories());
        return null;
    }

    @Override
    public View createPaperView(PriceListState state, View.OnClickListener onNext) {
        return null;
    }

    @Override
    public View createCoverOrSizeView(PriceListState state, View.OnClickListener onNext) {
        return null;
    }

    @Override
    public View createPriceListView(PriceListState state, View.OnClickListener onNext) {
        return null;
    }

    /**
     * @return null: the section's name is the title
     */
    @Override
    public String getTitleForState(PriceListState state) {
        return null;
    }
}
