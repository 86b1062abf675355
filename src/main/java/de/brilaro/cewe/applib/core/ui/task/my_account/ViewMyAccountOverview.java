/*
 * Builds the account overview screen: a vertical layout that holds a list of account detail pages
 * and, on tablets only, a greeting header above it and a footer for the last-used store. The
 * greeting starts as the plain account title and is replaced once the billing address request
 * completes. The store footer waits on mSettled, which mChecker signals when the layout settles
 * and resets when it changes again. So the footer is added only after the list has laid out.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.utils.LayoutSettledChecker;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;

public class ViewMyAccountOverview extends LinearLayout {

	/**
	 * Open once the layout has settled and closed while it is changing. The store callback waits
	 * on this before adding its footer.
	 */
	SimpleCondition mSettled = new SimpleCondition();
	LayoutSettledChecker mChecker = new LayoutSettledChecker(this) {
		@Override
		protected void onLayoutStateChanged(boolean settled) {
			// The super call runs before mSettled changes, so any state the base checker keeps is
			// updated before waiting code wakes up.
			super.onLayoutStateChanged(settled);

			if (settled) {
				mSettled.signal();
			} else {
				mSettled.reset();
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The checker follows the view's attach and detach state. Without these calls it would not
		// report settled or unsettled layouts.
		mChecker.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mChecker.onDetachedFromWindow();
	}

	public ViewMyAccountOverview(final UIController controller, final XTCIService xtciService,
	                             AdapterView.OnItemClickListener clickListener, boolean tablet) {
		super(controller.getContext());

		final Context ctx = getContext();
		setWillNotDraw(false);
		setOrientation(LinearLayout.VERTICAL);


		if (tablet) {
			final LinearLayout vgAddress = new LinearLayout(getContext());
			vgAddress.setOrientation(LinearLayout.VERTICAL);
			final TextView tvAddress = new TextView(getContext());
			tvAddress.setText(de.brilaro.cewe.applib.core.R.string.nav_account);
			// The text style follows UIProperties.IsScreenTablet(), not the tablet argument, so
			// the two can differ.
			tvAddress.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? de.brilaro.cewe.applib.core.R.style.TextAppearance_Medium : de.brilaro.cewe.applib.core.R.style.TextAppearance_SmallerMedium);

			vgAddress.addView(tvAddress);
			int p = UIProperties.GetMargin() * 2;
			vgAddress.setPadding(p, p, p, p);

			xtciService.getBillingAddressAsync().addCallback(new PostFutureCallback<Address>() {
				@Override
				protected void onCompleted(Address result) {
					ViewMyAccountChangeBilling.trackUserProperties(result, controller);

					// A null address gives an empty name, so the greeting still shows. For
					// example, "Ann" and "Lee" give the full name "Ann Lee".
					final String fullName = result == null ? "" : result.getFirstname() + " " + result.getLastname();
					final String welcomeStringTemplate = ctx.getString(de.brilaro.cewe.applib.core.R.string.my_account_overview_greeting_text, fullName);
					tvAddress.setText(welcomeStringTemplate);
				}

				@Override
				protected void onFailed(Throwable t) {
					// A failed request still shows the greeting, with an empty name instead of the
					// account title.
					final String welcomeStringTemplate = ctx.getString(de.brilaro.cewe.applib.core.R.string.my_account_overview_greeting_text, "");
					tvAddress.setText(welcomeStringTemplate);
				}
			});

			addView(vgAddress);
		}

		final ListView root = new ListView(getContext());
		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// The list of valid pages is fetched again on each adapter call, so count, item
				// and id all follow the current state of the controller.
				return ViewMyAccount.DetailPage.getValidValues(controller).size();
			}

			@Override
			public String getItem(int i) {
				ViewMyAccount.DetailPage page = ViewMyAccount.DetailPage.getValidValues(controller).get(i);
				return controller.getResources().getString(page.stringRes);
			}

			@Override
			public long getItemId(int i) {
				// The id is the page's enum ordinal. A click listener can map it back to the
				// DetailPage.
				return ViewMyAccount.DetailPage.getValidValues(controller).get(i).ordinal();
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// Builds a fresh row on each call and ignores the recycled view.
				ViewPriceListEntry ret = new ViewPriceListEntry(controller.getContext());
				int p = UIProperties.GetMargin() * 2;
				ret.setPadding(p, p, p, p);
				ret.setTitle(getItem(i));
				return ret;
			}
		};
		root.setAdapter(adapter);
		root.setOnItemClickListener(clickListener);
		root.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A height of 0 with weight 1 makes the list fill whatever vertical space the optional
		// header leaves.
		final LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		rootParams.weight = 1f;

		if (tablet) {
			xtciService.getLastStoreAsync().addCallback(new FutureCallback<StoreLocation>() {
				@Override
				public void onSuccess(final StoreLocation result) {
					// A null store or a failed request adds no footer.
					if (result != null) {
						Forked.fork(() -> {
							final ViewLastFilial filial = new ViewLastFilial(controller.getContext(), result);
							int p = UIProperties.GetMargin() * 2;
							filial.setPadding(p, p, p, p);
							try {
								// Waits at most 1000 ms for the layout to settle. On a timeout or
								// an interrupt the footer is dropped. Otherwise it is added to the
								// list through main after 100 ms.
								if (mSettled.await(1000)) {
									main.runDelayed(() -> root.addFooterView(filial), 100);
								}
							} catch (InterruptedException e) {
								/* ignore */
							}
						});
					}
				}

				@Override
				public void onFailure(Throwable t) { /* ignore */
				}
			});
		}

		addView(root, rootParams);
	}
}
