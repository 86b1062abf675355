/*
 * Supplies display strings for the photo price list by wrapping another IStringProviderPriceList.
 * Product titles for three article categories are answered here and every other call goes to the
 * delegate. Because getStringResource also forwards, even the creative and instant print titles
 * are resolved by the delegate.
 */
package de.brilaro.cewe.applib.print.ui.task.pricelist_new.view_creator;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.util.UtilXtciPrintArticles;
import de.brilaro.cewe.resources.ArticleCategory;

public class StringProviderPhotos implements AbsUIS_PriceList.IStringProviderPriceList
{

    /**
     * Used only to look up the photoprint product name.
     */
    private Context                                         mContext;
    /**
     * Must be non-null: every method dereferences it.
     */
    private AbsUIS_PriceList.IStringProviderPriceList mDelegate;

    public StringProviderPhotos(
	    Context context,
	    AbsUIS_PriceList.IStringProviderPriceList delegate)
    {
	this.mContext = context;
	this.mDelegate = delegate;
    }

    @Override
    public String getStringForProductCEWE(PriceListCategories type)
    {
	return mDelegate.getStringForProductCEWE(type);
    }

    @Override
    public String getStringForProductCEWE(ArticleCategory type)
    {
	switch (type)
	{
	case PrintCreative:
	    // Resolved through getStringResource, which forwards the resource id to the delegate.
	    return getStringResource(R.string.st_tile_title_creative);

	case Photoprint:
	    // The photoprint title comes from the print-article utility rather than a string resource,
	    // which is why the context is kept.
	    return UtilXtciPrintArticles.getPhotoprintProductName(mContext);

	case InstantPrint:
	    return getStringResource(R.string.st_tile_title_instantprint);

	// Categories other than these three go to the delegate.
	default:
	    return mDelegate.getStringForProductCEWE(type);

	}
    }

    @Override
    public String getPriceString(int priceCents, boolean truncated)
    {
	return mDelegate.getPriceString(priceCents, truncated);
    }

    @Override
    public String getPriceString(ArticleCategory... category)
    {
	return mDelegate.getPriceString(category);
    }

    @Override
    public String getStringResource(int resId)
    {
	return mDelegate.getStringResource(resId);
    }
}
