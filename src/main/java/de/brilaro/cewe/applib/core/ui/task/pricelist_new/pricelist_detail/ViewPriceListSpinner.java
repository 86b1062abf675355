/*
 * Builds a vertical view holding a two-section spinner for a price list, with delivery options in
 * the first section and quantity tiers in the second, both derived from the articles of the
 * selected categories. The constructor only adds the spinner; initLazy fills both adapters and
 * selects their first entries, and 100 ms later reports that choice. A delivery change rebuilds
 * the quantity tiers, since discount prices are filtered by delivery type. Every change goes to
 * IViewSpinner.onChangeSpinner, which is called without a null check, so setListener must run
 * before any selection change or the delayed callback.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.ShippingGroup;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.ShipmentMethodExcluded;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.collections.Arrays;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to create a spinner for the price list. It allows you to select a delivery type (like standard or pickup at shop) and also you can select the quantity of your product.
 * Shipment methods which are excluded for the shipping group of the articles are not listed.
 */
public class ViewPriceListSpinner extends LinearLayout {

	private static final int SIZE_TEXT = 15;




	/**
	 * Receives every spinner change; it stays null until setListener is called.
	 */
	private IViewSpinner mListener;
	private UIController mController;
	private AdapterArray<Integer> mAdapterQuantity;
	private AdapterArray<Pair<String, DeliverySpinnerType>> mAdapterDelivery;
	private ViewPriceListSpinnerAndroidStyle mSpinner;
	private CWResources mCWResources;
	/**
	 * The categories whose articles drive both lists; they are also passed back to the listener on
	 * every change.
	 */
	private ArticleCategory[] mSelectedCategory;
	/**
	 * When true, a section with at most one entry is hidden after each change.
	 */
	private boolean mHideUnnecassarySpinners;


	public ViewPriceListSpinner(UIController controller, ArticleCategory[] selectedCategory, boolean hideUnnecassarySpinners) {
		super(controller.getContext());
		mController = controller;
		mCWResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
		mSelectedCategory = selectedCategory;
		mHideUnnecassarySpinners = hideUnnecassarySpinners;
		initUI();
	}

	private void initUI() {
		Context context = getContext();

		this.setOrientation(LinearLayout.VERTICAL);

		mSpinner = new ViewPriceListSpinnerAndroidStyle(context);
		mSpinner.setGravity(Gravity.FILL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		addView(mSpinner, params );
	}

	public void initLazy() {
		Context context = getContext();
		// init quantity adapter
		mAdapterQuantity = new AdapterArray<Integer>(context, new ArrayList<Integer>()) {
			@Override
			protected void setText(Integer item, TextView view, int position) {
				// Each tier names a range ending one below the next tier. For example, tiers [1,
				// 10, 50] show 1 to 9 and 10 to 49 through pl_amount_interval, and the last tier
				// 50 uses pl_amount_of. When the next tier is exactly one higher, as with [1, 2],
				// the single value is shown through pl_amount_unique.
				String text;
				if (position + 1 < mAdapterQuantity.getCount()) {
					int to = mAdapterQuantity.getItem(position+1)-1;
					if(item == to){
						text = mController.getResources().getString(R.string.pl_amount_unique, item);
					}else{
						to = mAdapterQuantity.getItem(position+1)-1;
						text = mController.getResources().getString(R.string.pl_amount_interval, item, to);
					}
				} else {
					text = mController.getResources().getString(R.string.pl_amount_of, item);
				}
				view.setText(text);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView result = (TextView)super.getDropDownView(position, convertView, parent);
				result.setTextColor(mController.getContext().getResources().getColor(R.color.text_color_pricelist_light));
				result.setGravity(Gravity.START);
				result.setTextSize(SIZE_TEXT);
				return result;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView result = (TextView)super.getView(position, convertView, parent);
				result.setTextColor(mController.getContext().getResources().getColor(R.color.href));
				result.setGravity(Gravity.START);
				result.setTextSize(SIZE_TEXT);
				return result;
			}

			@Override
			public int getViewTypeCount() {
				return 1; // only one view type
			}
		};
		mAdapterQuantity.setTextSize(SIZE_TEXT);

		//init delivery adapter
		mAdapterDelivery = new AdapterArray<Pair<String, DeliverySpinnerType>>(context, new ArrayList<Pair<String, DeliverySpinnerType>>()) {
			@Override
			protected void setText(Pair<String, DeliverySpinnerType> item, TextView view, int position) {
				// The pair's first value is a numeric id kept as a string; it is parsed back and
				// resolved through the enum named by the second value.
				switch (item.getSecond()) {
					case DeliveryType:
						view.setText(Formatter.formatDeliveryType(mContext, mCWResources, DeliveryType.fromId(Integer.valueOf(item.getFirst()))));
						break;
					case ShipmentMethod:
						view.setText(Formatter.formatShipmentMethod(mContext, mCWResources,ShipmentMethod.fromId(Integer.valueOf(item.getFirst()))));
						break;
				}
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView result = (TextView)super.getDropDownView(position, convertView, parent);
				result.setTextColor(mController.getContext().getResources().getColor(R.color.text_color_pricelist_light));
				result.setGravity(Gravity.START);
				result.setTextSize(SIZE_TEXT);
				return result;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView result = (TextView)super.getView(position, convertView, parent);
				result.setTextColor(mController.getContext().getResources().getColor(R.color.href));
				result.setGravity(Gravity.START);
				result.setTextSize(SIZE_TEXT);
				return result;
			}

			@Override
			public int getViewTypeCount() {
				return 1; // only one view type
			}
		};

		String[] sectionHeads = new String[]{getContext().getString(R.string.pl_title_delivery), getContext().getString(R.string.pl_title_amount)};
		// The adapter order fixes the spinner indexes: 0 is delivery and 1 is quantity, which the
		// visibility loop and the background calls below rely on.
		mSpinner.setMultipleAdapters(new AdapterArray[]{mAdapterDelivery, mAdapterQuantity}, sectionHeads, mHideUnnecassarySpinners);
		mSpinner.setOnItemChangedListener((adapter, group, child) -> {
			if (adapter == mAdapterDelivery) {
				// A new delivery changes which discount prices apply, so the quantity tiers are
				// rebuilt before the change is reported.
				List<Integer> list = createAverageQuantity(mSelectedCategory);
				mAdapterQuantity.setArray(list);
				// If the previous quantity position no longer exists in the rebuilt list, the
				// first and smallest tier is reported instead.
				int amount = mSpinner.getSelectedPositionByAdapter(mAdapterQuantity)>= list.size() ? list.get(0): list.get(mSpinner.getSelectedPositionByAdapter(mAdapterQuantity));
				mListener.onChangeSpinner(mSelectedCategory, amount, mAdapterQuantity.getArray(), mAdapterDelivery.getItem(group));

			} else if (adapter == mAdapterQuantity) {
				// Here group is the chosen quantity position; the delivery comes from the
				// spinner's current delivery selection.
				mListener.onChangeSpinner(mSelectedCategory, mAdapterQuantity.getItem(group), mAdapterQuantity.getArray(), mAdapterDelivery.getItem(mSpinner.getSelectedPositionByAdapter(mAdapterDelivery)));
			}
			// hide  spinner, if not neccassary
			if (mHideUnnecassarySpinners) {
				// Indexes 0 and 1 cover the delivery and quantity spinners; each is hidden while
				// its adapter holds one entry or none and shown again once it holds more.
				for (int i = 0; i < 2; i++) {
					Spinner spinner = mSpinner.getSpinner(i);
					if(spinner.getAdapter().getCount() <= 1){
						spinner.setVisibility(View.GONE);
					}else{
						spinner.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Delivery must be filled and its first entry selected before the quantity list is built,
		// because createAverageQuantity reads the selected delivery entry.
		mAdapterDelivery.setArray(createDelivery(mSelectedCategory));

		mSpinner.selectChildBy(mAdapterDelivery, 0);
		mAdapterQuantity.setArray(createAverageQuantity(mSelectedCategory));
		mSpinner.selectChildBy(mAdapterQuantity, 0);
		mSpinner.setBackgroundForSpinner(0, Color.WHITE);
		mSpinner.setBackgroundForSpinner(1, Color.WHITE);
		// After 100 ms the first entries are selected again and the listener is told about the
		// initial delivery and the smallest quantity tier.
		mController.postDelayed(() -> {
			mSpinner.selectChildBy(mAdapterDelivery, 0);
			mSpinner.selectChildBy(mAdapterQuantity, 0);
			mListener.onChangeSpinner(mSelectedCategory, mAdapterQuantity.getItem(0), mAdapterQuantity.getArray(), mAdapterDelivery.getItem(0));
		}, 100);

	}

	public void setListener(IViewSpinner listener) {
		mListener = listener;
	}

	/**
	 * Builds the tiers for whichever delivery entry the spinner currently has selected.
	 */
	private List<Integer> createAverageQuantity(ArticleCategory[] category) {
		final int selectedPositionByAdapter = mSpinner.getSelectedPositionByAdapter(mAdapterDelivery);
		return createAverageQuantity(category, mAdapterDelivery.getItem(selectedPositionByAdapter));
	}

	/**
	 * Collects the distinct quantities of every discount price whose delivery type matches. It
	 * scans the category's articles and the transfers that share the first article's group, and
	 * the TreeSet sorts them ascending with 1 always present. A shipment-method entry is matched
	 * against delivery type 1. Example: article prices at 10 and 50 plus a transfer price at 10
	 * give [1, 10, 50]. The category must yield at least one article. On EntityNotFoundException
	 * the tiers found so far are returned.
	 */
	private List<Integer> createAverageQuantity(ArticleCategory[] category, Pair<String, DeliverySpinnerType> selectedDelivery) {
		Set<Integer> list = new TreeSet<>();
		list.add(1);
		int selectedDeliveryTypeGroup = 1;
		if(selectedDelivery.getSecond() == DeliverySpinnerType.DeliveryType){
			selectedDeliveryTypeGroup = Integer.valueOf(selectedDelivery.getFirst());
		}
		try {
			int articleExample = mCWResources.getArticleProvider().getArticles(category).get(0);
			int group = mCWResources.getArticleProvider().getArticleById(articleExample).getGroup();
			for (Integer article : mCWResources.getArticleProvider().getArticles(category)) {
				Article article1 = mCWResources.getArticleProvider().getArticleById(article);
				if (article1.getDiscountPrices() != null) {
					for (Price price : article1.getDiscountPrices().getPrices()) {
						if (selectedDeliveryTypeGroup == price.getDeliveryType()) {
							list.add(price.getQuantity());
						}
					}
				}
			}
			for (Transfer transfer : mCWResources.getArticleProvider().getTransfers()) {
				if (transfer.getGroup() == group) {
					if (transfer.getDiscountPrices() != null) {
						for (Price price : transfer.getDiscountPrices().getPrices()) {
							if (selectedDeliveryTypeGroup == price.getDeliveryType()) {
								list.add(price.getQuantity());
							}
						}
					}
				}
			}
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
		return new ArrayList<>(list);
	}

	/**
	 * Creats a list of all available shipment methods, where the articles in the current categories
	 * support.
	 * @param category The selected ArticleCategories
	 * @return A list of ShipmentMethods, where the current selected Articles support.
	 */
	private List<ShipmentMethod> createAvailableShipmentMethods(ArticleCategory[] category) {
		try {
			List<Integer> articles = mCWResources.getArticleProvider().getArticles(category);
			// The shipping group comes from the first article; the postcard and on-site groups get
			// no shipment methods at all.
			int shippingGroup = mCWResources.getArticleProvider().getShippingGroupOfArticle(articles.get(0));
			if(Arrays.anyEquals(shippingGroup,ShippingGroup.POSTCARD.getId(), ShippingGroup.ON_SITE.getId())){
				return Collections.emptyList();
			}

			List<ShipmentMethod> result = new ArrayList<>();
			for (de.brilaro.cewe.xtci.model.ShipmentMethod shipmentMethod : mCWResources.getArticleProvider().getShipmentMethods()) {

				// A method is skipped when one of its exclusions is named "group" and has a value
				// equal to this shipping group.
				ShipmentMethodExcluded exclude = Collections.first(shipmentMethod.getExcludeds(), (item) ->
						item.getName().equals("group") && item.getValue() == shippingGroup);

				if (exclude != null) {
					Logger log = LoggerFactory.getLogger(getClass());
					log.warn("shipment-method {} not supported for shipping-group {}", shipmentMethod.getId(), exclude.getValue());
					continue; // skip shipment methods excluded for this shipping group
				}

				// only add supported item

				Collections.addIfNotNull(result, ShipmentMethod.fromId(Integer.valueOf(shipmentMethod.getId())));
			}
			return result;
		} catch (EntityNotFoundException e) {
			// On lookup failure an empty list is returned, so the spinner then offers only
			// delivery types.
			Log.w(ViewPriceListSpinner.class, "failed to retrieve available shipment methods" + e.getMessage());
		}
		return Collections.emptyList();

	}

	/**
	 * Delivery types come first, each stored as its id string and tagged DeliveryType.
	 * POINT_OF_SALES is dropped for postcard categories, and ON_SITE is kept only when
	 * InstantPrint is among the categories. Shipment methods other than STANDARD_DELIVERY follow,
	 * tagged ShipmentMethod, and the combined list is then sorted. On EntityNotFoundException the
	 * entries gathered so far are returned without sorting.
	 */
	private List<Pair<String, DeliverySpinnerType>> createDelivery(ArticleCategory[] category) {
		List<Pair<String, DeliverySpinnerType>> list = new ArrayList<>();
		try {
			List<DeliveryType> deliveryTypes = mCWResources.getArticleProvider().getDeliveryTypes(category);
			for (DeliveryType deliveryType : deliveryTypes) {
				if(deliveryType == DeliveryType.POINT_OF_SALES && Arrays.contains(category, ArticleCategory.Postcards)){
					continue;
				} else if(deliveryType == DeliveryType.ON_SITE && !Arrays.contains(category, ArticleCategory.InstantPrint)){
					continue;
				}
				list.add(new Pair("" + deliveryType.getId(), DeliverySpinnerType.DeliveryType));
			}
			for(ShipmentMethod method: createAvailableShipmentMethods(category)){
				if(method == ShipmentMethod.STANDARD_DELIVERY){
					continue;
				}
				list.add(new Pair("" + method.getId(), DeliverySpinnerType.ShipmentMethod));
			}
			sortDeliveryTypes(list);
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sort the Mail order first.
	 * @param list ArrayList with mail order and other delivery types
	 */
	private void sortDeliveryTypes(final List<Pair<String, DeliverySpinnerType>> list) {
		// Entries whose id resolves to MAIL_ORDER move ahead; for pairs where neither does the
		// comparator returns 0, and the stable list sort keeps such pairs in their input order.
		java.util.Collections.sort(list, (o1, o2) -> {
			if (DeliveryType.fromId(Integer.valueOf(o1.getFirst())) == DeliveryType.MAIL_ORDER) {
				return -1;
			} else if (DeliveryType.fromId(Integer.valueOf(o2.getFirst())) == DeliveryType.MAIL_ORDER) {
				return 1;
			}
			return 0;
		});
	}

	public interface IViewSpinner {
		/**
		 * Receives the categories, the chosen amount, every available amount tier and the chosen
		 * delivery pair.
		 */
		void onChangeSpinner(ArticleCategory[] category, int amount, List<Integer> allAmounts, Pair<String, DeliverySpinnerType> delivery);
	}


	/**
	 * Tells setText and createAverageQuantity which enum a pair's id string belongs to.
	 */
	protected enum DeliverySpinnerType{
		DeliveryType,
		ShipmentMethod
	}
}
