/*
 * Shows product info for instant prints, taking title, subtitle and text from the selected photo
 * format. setState must run before the view is used. It waits until the base view has loaded,
 * fills the texts, adds a store search button and hides the price disclaimer. The button opens a
 * store finder dialog, and choosing a store moves the picker on to the next choice of the given
 * state.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;

/**
 * viewProducts Info View for the product instantPrint
 */
public class ViewProductInfo_InstantPrint extends ViewProductInfo {

	public ViewProductInfo_InstantPrint(@NonNull Context context) {
		super(context);
	}

	public ViewProductInfo_InstantPrint(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewProductInfo_InstantPrint(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Throws InterruptedException if the wait for loading is interrupted; the state must already
	 * have a format.
	 */
	public void setState(final ViewContext ctx, final SelectionStatePhotos mState)  throws InterruptedException {
		// Blocks until the base view has loaded, because the title, footer and disclaimer views
		// are only usable after that.
		mLoaded.await();

		PhotoFormat photoFormat = mState.getFormat();

		setTitle(photoFormat.getTitle());
		setSubtitle(photoFormat.getSubtitle());
		setMainText(photoFormat.getInfoText());

		TextView btn = new TextView(getContext());
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(getResources().getColor(R.color.href));
		btn.setTextSize(18);
		btn.setText(R.string.st_tile_photos_instant_btn_search);
		btn.setOnClickListener((v) -> {
			showLocationFinderDialog(ctx, mState);
		});

		getFooterFrame().addView(btn);

		// No price disclaimer is shown for instant prints.
		mPriceDisclaimer.setVisibility(GONE);
	}

	/**
	 * Reads the XTCI service configuration, which the printer query built in the dialog callback
	 * needs.
	 */
	private void showLocationFinderDialog(ViewContext ctx, ISelectionState mState){
			UIController uiController = UIController.getInstance(getContext());
			CWMXTCIService xtciModule = uiController.getCEWE().getModule(CWMXTCIService.class);
			CWCXTCIService config = xtciModule.getConfigurationAbstraction();

			LocationFinderFactory.getInstance().showDialogSelectStore(uiController, true, (finder -> {
				// Once the finder is ready, the product info dialog is dismissed and a search for
				// printing stores starts.
				mDialog.dismiss();
				LocationQuery query = LocationQuery.queryPrinters(config);
				finder.search(query);
			}), (store, searched) -> {
				// After a store is picked, the picker moves on from the given state, and the
				// keyboard left open by the search is closed.
				UtilSelectionState.switchToChoice(ctx, mState);
				UtilsAndroid.closeKeyboard(getContext(), this.getWindowToken());
			});
	}

}
