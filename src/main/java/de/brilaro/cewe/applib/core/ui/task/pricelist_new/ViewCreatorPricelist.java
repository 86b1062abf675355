/*
 * Builds the views and titles for each step of a price-list flow driven by a PriceListState. The
 * category list and the final price detail view are built here. The format or type, paper and
 * cover or size steps are handed to a category-specific IViewCreator obtained from
 * IPriceListSpecifics. That delegate receives this instance, so it can reuse the generic helpers
 * such as createGenericListEntry. Each delegated step returns null when no delegate exists for the
 * state's category or the delegate produces nothing, and callers must handle that null.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail.ViewPriceListDetails;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticleProvider;

import java.util.List;

/**
 * Helper class, which creates the views for the price list tasks
 */
public class ViewCreatorPricelist implements IViewCreator{

	/**
	 * The controller, string provider and article provider are passed unchanged to each delegate
	 * view creator, which is looked up anew on every call rather than kept.
	 */
	private UIController mController;
	private AbsUIS_PriceList.IStringProviderPriceList mStringProvider;
	private ArticleProvider mArticleProvider;
	private IPriceListSpecifics mPriceListSpecifics;



	public ViewCreatorPricelist(UIController controller, AbsUIS_PriceList.IStringProviderPriceList stringProvider, ArticleProvider articleProvider, IPriceListSpecifics priceListSpecifics) {
		mController = controller;
		mStringProvider = stringProvider;
		mArticleProvider = articleProvider;
		mPriceListSpecifics = priceListSpecifics;
	}

	interface OnCategoryClickedListener{
		void onCategoryClicked(PriceListCategories category);
	}

	/**
	 * Fills a single-choice ListView with one row per category, titled by the string provider; a
	 * tap reports the category at the tapped position, and with a null listener taps do nothing.
	 */
	ListView createCategoryView(final List<PriceListCategories> categories, final OnCategoryClickedListener listener) {
		ListView view = new ListView(mController.getContext());
		view.setOnItemClickListener((parent, view1, position, id) -> {
			if (listener != null) {
				listener.onCategoryClicked(categories.get(position));
			}
		});
		view.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return categories.size();
			}

			@Override
			public String getItem(int position) {
				return mStringProvider.getStringForProductCEWE(categories.get(position));
			}

			@Override
			public long getItemId(int position) {
				// Ids come from the category's runtime class, so two categories of the same class
				// get the same id.
				return categories.get(position).getClass().hashCode();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new entry is built for every row request; convertView is not reused.
				ViewPriceListEntry entry = createGenericListEntry();
				entry.setTitle(getItem(position));
				return entry;
			}
		});
		view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		return view;
	}

	private View getFooterView() {
		return PriceDisclaimer.createPricedisclaimerFootnoteView(mController.getContext(),null, PriceDisclaimer.DisclaimerType.NORMAL);
	}

	/**
	 * Wraps the list in a RelativeLayout with the price disclaimer pinned to the bottom edge and
	 * the list aligned to the top. The 50 dp bottom padding, with clipToPadding off, lets the last
	 * rows scroll up past the footer instead of ending behind it. The caller must add the returned
	 * container in place of the list.
	 */
	@NonNull
	public View createFooterViewForList(ListView view) {
		RelativeLayout container = new RelativeLayout(mController.getContext());


		view.setClipToPadding(false);
		view.setPadding(0, 0, 0, UIProperties.dipToPix(50f));

		RelativeLayout.LayoutParams params;

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container.addView(getFooterView(),params);


		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		container.addView(view,params);
		return container;
	}

	@NonNull
	public ViewPriceListEntry createGenericListEntry() {
		ViewPriceListEntry entry = new ViewPriceListEntry(mController.getContext());
		// Padding is twice the shared UI margin on all four sides.
		int padding = UIProperties.GetMargin() * 2;
		entry.setPadding(padding, padding, padding, padding);
		return entry;
	}

	/**
	 * Clears the article category, sets the article number to -1 and drops the product-specific
	 * state, so the next step starts without a selection left from an earlier pass through the
	 * flow.
	 */
	private void resetPriceListState(final PriceListState state) {
		state.setArticleCategoryToShowInPriceList((ArticleCategory)null);
		state.setArticleNrToShowInPriceList(-1);
		state.setProductSpecificState(null);
	}

	@Override
	public View createFormatOrTypeView(PriceListState state, View.OnClickListener onRetryListener) {
		// The reset runs before the delegate is asked, so the delegate always sees a cleared
		// selection when the format or type step is shown.
		resetPriceListState(state);

		if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {
			IViewCreator viewCreator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this);
			View format = viewCreator.createFormatOrTypeView(state, onRetryListener);
			if (format != null) {
				return format;
			}
		}

		return null;
	}

	@Override
	public View createPaperView(PriceListState state, View.OnClickListener onRetryListener) {
		if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {
			IViewCreator viewCreator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this);
			View paper = viewCreator.createPaperView(state, onRetryListener);
			if (paper != null) {
				return paper;
			}
		}
		return null;
	}

	@Override
	public View createCoverOrSizeView(PriceListState state, View.OnClickListener onRetryListener) {
		if (mPriceListSpecifics.isViewCreatorAvailable(state.getPriceListCategory())) {
			IViewCreator viewCreator = mPriceListSpecifics.getViewCreatorForCategory(state.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this);
			View paper = viewCreator.createCoverOrSizeView(state, onRetryListener);
			if (paper != null) {
				return paper;
			}
		}

		return null;
	}

	/**
	 * Builds the detail view from the article number and article category stored in the state,
	 * with a new footnote manager each time; initLazy is invoked before returning, so callers get
	 * a view whose deferred setup has already been started.
	 */
	@Override
	public View createPriceListView(PriceListState state, View.OnClickListener onRetryListener) {
		final ViewPriceListDetails detail = new ViewPriceListDetails(
				mController
				, state.getArticleNrToShowInPriceList()
				, state.getArticleCategoryToShowInPriceList()
				, true
				, mStringProvider
				, new PriceListFootnoteManager(mController)
		);
		detail.initLazy();
		return detail;
	}

	@Override
	public String getTitleForState(PriceListState forState) {
		// The categories step uses the nav_prices string and the format or type step uses the
		// category name; any other step asks the delegate first. When the delegate is missing or
		// returns null, only the PRICELIST step falls back to the category name, and every other
		// step yields null.
		if (forState.getCurrentState() == PriceListState.CurrentState.CATEGORIES) {
				return mStringProvider.getStringResource(de.brilaro.cewe.applib.core.R.string.nav_prices);
		} else if (forState.getCurrentState() == PriceListState.CurrentState.FORMAT_OR_TYPE) {
			return mStringProvider.getStringForProductCEWE(forState.getPriceListCategory());
		} else  {
			if (mPriceListSpecifics.isViewCreatorAvailable(forState.getPriceListCategory())) {
				IViewCreator viewCreator = mPriceListSpecifics.getViewCreatorForCategory(forState.getPriceListCategory(), mController, mStringProvider, mArticleProvider, this);
				String title = viewCreator.getTitleForState(forState);
				if (title != null) {
					return title;
				}
			}
		}

		if (forState.getCurrentState() == PriceListState.CurrentState.PRICELIST) {
			return mStringProvider.getStringForProductCEWE(forState.getPriceListCategory());
		}
		return null;
	}
}
