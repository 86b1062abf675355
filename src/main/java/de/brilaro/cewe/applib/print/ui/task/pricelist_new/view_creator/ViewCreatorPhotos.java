/*
 * Builds the first screen of the photo price list: a list of the article categories in the state's
 * price-list category, keeping only those with at least one article. Each row shows the title from
 * StringProviderPhotos and the lowest price across that category's articles. Tapping a row stores
 * that one category in the PriceListState and calls the given listener. getTitleForState later
 * reads index 0 of that stored array for the PRICELIST state. The cover, size, paper and
 * price-list views are not built by this creator and come back as null.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.IViewCreator;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListState;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewCreatorPricelist;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.applib.print.util.UtilXtciPrintArticles;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.core.collections.Collections;

import java.util.Arrays;
import java.util.List;

public class ViewCreatorPhotos implements IViewCreator
{

    private AbsUIS_PriceList.IStringProviderPriceList mStringProvider;
    private ArticleProvider                           mArticleProvider;
    private ViewCreatorPricelist                      mGenericCreator;
    private Context                                   mContext;

    public ViewCreatorPhotos(
	    UIController uiController,
	    AbsUIS_PriceList.IStringProviderPriceList stringProvider,
	    ArticleProvider articleProvider,
	    ViewCreatorPricelist genericCreator)
    {
	this.mContext = uiController.getContext();
	this.mArticleProvider = articleProvider;
	this.mGenericCreator = genericCreator;

	// The caller's provider is wrapped so that photo categories get their own titles, while all
	// other strings fall through to it.
	this.mStringProvider = new StringProviderPhotos(uiController.getContext(), stringProvider);
    }

    /**
     * InstantPrint and Photoprint have their own supported-article lists. Any other category asks
     * the article provider for preferred articles, passing QualityPremium first and the category
     * second.
     */
    private List<Integer> getArticlesForProduct(final ArticleCategory art)
    {
	switch (art)
	{
	case InstantPrint:
	    return UtilPrintTypes.getSupportedDfmPrintArticles(mContext);
	case Photoprint:
	    return UtilXtciPrintArticles.getSupportedPrintArticles(mContext);

	default:
	    return mArticleProvider.getPreferredArticles(ArticleCategory.QualityPremium, art);
	}
    }

    /**
     * A category is dropped when its article list is empty; for example, if no print articles are
     * supported, Photoprint does not appear. The article lists are fetched again per row in
     * getView.
     */
    private List<ArticleCategory> getSupportedProducts(PriceListState mPriceListState)
    {

	return Collections.filter(Arrays.asList(mPriceListState.getPriceListCategory().getArticleCategories()),
		items -> !getArticlesForProduct(items).isEmpty());
    }

    @Override
    public View createFormatOrTypeView(final PriceListState mState, final View.OnClickListener onButtonOnClicked)
    {
	// Computed once per view; the adapter and the click handler share this list, so a position
	// maps to the same category in both.
	final List<ArticleCategory> items = getSupportedProducts(mState);
	ListView listView = new ListView(mContext);
	listView.setOnItemClickListener((parent, v, position, id) ->
	{
	    // A one-element array, which getTitleForState indexes at 0.
	    mState.setArticleCategoryToShowInPriceList(new ArticleCategory[]{items.get(position)});

	    // The listener is optional and is called with a null view.
	    if (onButtonOnClicked != null)
		onButtonOnClicked.onClick(null);
	});

	listView.setAdapter(new BaseAdapter()
	{
	    @Override
	    public int getCount()
	    {
		return items.size();
	    }

	    @Override
	    public String getItem(int position)
	    {
		return mStringProvider.getStringForProductCEWE(items.get(position));
	    }

	    @Override
	    public long getItemId(int position)
	    {
		// The id is the enum constant's hash code.
		return items.get(position).hashCode();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
		// A new row is created on every call; convertView is not reused.
		ViewPriceListEntry row = mGenericCreator.createGenericListEntry();

		row.setTitle(getItem(position));
		final List<Integer> art = getArticlesForProduct(items.get(position));

		row.setPrice(
			UtilProductInfo.getLowestPrice(
				art,
				mArticleProvider,
				mContext,false));

		return row;
	    }

	});

	// The list is returned wrapped in the generic creator's footer view, not on its own.
	return mGenericCreator.createFooterViewForList(listView);
    }

    @Override
    public View createCoverOrSizeView(
	    PriceListState mPriceListState, View.OnClickListener onClickListener)
    {
	return null;
    }

    @Override
    public View createPriceListView(
	    PriceListState mPriceListState, View.OnClickListener onClickListener)
    {
	return null;
    }

    @Override
    public String getTitleForState(PriceListState mPriceListState)
    {

	// Only the PRICELIST state gets a title; every other state yields null.
	switch (mPriceListState.getCurrentState())
	{
	case PRICELIST:

	    // Relies on the category array having at least one element, as set by the row click
	    // handler.
	    return mStringProvider
		    .getStringForProductCEWE(mPriceListState.getArticleCategoryToShowInPriceList()[0]);
	default:
	    return null;

	}
    }

    @Override
    public View createPaperView(PriceListState mState, View.OnClickListener onButtonOnClicked)
    {
	return null;
    }

}
