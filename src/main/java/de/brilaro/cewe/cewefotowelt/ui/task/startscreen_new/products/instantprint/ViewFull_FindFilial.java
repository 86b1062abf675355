/*
 * Shows the full page for instant prints: a scrolling vertical column with the format's title,
 * subtitle and info text, followed by a link-coloured search entry. Tapping the entry opens the
 * store finder, which searches for printer locations using the XTCI configuration. Picking a store
 * without cancelling opens the photo selection for that store. setup rebuilds the column from the
 * state, and the action bar is configured each time the view is attached.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.instantprint;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilActionbar;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.PhotoFormat;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.SelectionStatePhotos;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos.UtilPhoto;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.AbsViewSelState;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;

/**
 * Instant prints: explains the steps and lets the user find a store with a photo printer. With a
 * store chosen, the photo selection for that store opens.
 */
public class ViewFull_FindFilial extends AbsViewSelState<SelectionStatePhotos> {
    /**
     * The column that setup clears and refills; every row comes from addText.
     */
    private final LinearLayout mContent;

    public ViewFull_FindFilial(ViewContext ctx, SelectionStatePhotos state) {
        super(ctx, state);
        Context context = ctx.getContext();
        setBackgroundColor(context.getResources().getColor(R.color.startscreen_background));
        ScrollView scroll = new ScrollView(context);
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        // The same padding dimension also spaces the rows in addText.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.startscreen_entry_padding);
        mContent.setPadding(padding, padding, padding, padding);
        scroll.addView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs last, once mContent exists and is inside the scroll view.
        setup();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Done on attach rather than in the constructor, so the action bar is set again whenever
        // the view returns to a window; back clicks go to onClickBackButton.
        UtilActionbar.configureWithState(getViewContext(), getState(), this::onClickBackButton);
    }

    @Override
    public void setup() {
        Context context = getContext();
        // Clearing first keeps repeated setup calls from duplicating rows.
        mContent.removeAllViews();
        PhotoFormat format = getState().getFormat();
        // Without a format, the page shows only the search entry.
        if (format != null) {
            // Only the title gets a size; passing 0 leaves the subtitle and info text at the
            // TextView's default size.
            addText(format.getTitle(), R.dimen.startscreen_welcome_text_size);
            addText(format.getSubtitle(), 0);
            addText(format.getInfoText(), 0);
        }
        TextView search = addText(context.getString(R.string.st_tile_photos_instant_btn_search), R.dimen.startscreen_entry_text_size);
        // Centring and the href colour make this row look like a link; its listener opens the
        // store finder.
        search.setGravity(Gravity.CENTER);
        search.setTextColor(context.getResources().getColor(R.color.href));
        search.setOnClickListener(v -> showLocationFinderDialog());
    }

    /**
     * Appends a full-width row; sizeRes 0 means keep the default text size.
     */
    private TextView addText(String text, int sizeRes) {
        TextView view = new TextView(getContext());
        view.setText(text);
        if (sizeRes != 0) {
            // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling
            // twice.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(sizeRes));
        }
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.startscreen_entry_padding);
        // Half the padding above and half below, so neighbouring rows end up one full padding
        // apart; for example, 24 px gives 12 + 12, while an odd 25 px gives 12 + 12 through
        // integer division.
        view.setPadding(0, padding / 2, 0, padding / 2);
        mContent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void showLocationFinderDialog() {
        UIController uiController = UIController.getInstance(getContext());
        CWMXTCIService xtciModule = uiController.getCEWE().getModule(CWMXTCIService.class);
        CWCXTCIService config = xtciModule.getConfigurationAbstraction();
        LocationFinderFactory.getInstance().showDialogSelectStore(uiController, true,
                finder -> finder.search(LocationQuery.queryPrinters(config)),
                (store, cancelled) -> {
                    // The store is used only when the dialog was not cancelled and a store is
                    // present.
                    if (!cancelled && store.isPresent()) {
                        UtilPhoto.goToInstantPrintPhotoselection(getContext(), store.get());
                    }
                });
    }
}
