package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.view.View;

/**
 * Builds the views of the steps of the price list for one product category.
 */
public interface IViewCreator {
    View createFormatOrTypeView(PriceListState state, View.OnClickListener onNext);

    View createPaperView(PriceListState state, View.OnClickListener onNext);

    View createCoverOrSizeView(PriceListState state, View.OnClickListener onNext);

    View createPriceListView(PriceListState state, View.OnClickListener onNext);

    /**
     * The title of the step the state is in.
     */
    String getTitleForState(PriceListState state);
}
