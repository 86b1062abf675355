/*
 * Lets the user pick a layout style and a photo count, and reports each change as a Selection. The
 * constructor builds the views in code with fixed ids and only then creates
 * ViewLayoutFilter_ViewBinding on this view. setup fetches the options on the calling thread, then
 * fills both spinners and the radio pair on the main thread while mSettingUp holds back reports.
 * The click and selection handlers all end in dispatch, which hands a new Selection to the
 * OnSelection listener; DefaultOnSelectionHandler passes it on to an OnCurrentFilter.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import android.support.v7.widget.AppCompatSpinner;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterLayouts;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout filter dialog: a style (filter option) and either "photo count as on the page"
 * or a chosen photo count.
 */
public class ViewLayoutFilter extends LinearLayout {

    /**
     * The count spinner offers 1 to 20; setup clamps a larger current count to 20.
     */
    private static final int MAX_PHOTO_COUNT = 20;

    /**
     * The chosen filter: option and photo count (or a LayoutCtl.COUNT_* value).
     */
    public static class Selection {
        private final FilterOption mOption;
        private final int mPhotoCount;

        /**
         * Package-private, so selections come only from this package, here from dispatch.
         */
        Selection(FilterOption option, int photoCount) {
            mOption = option;
            mPhotoCount = photoCount;
        }

        public FilterOption getOption() {
            return mOption;
        }

        /**
         * Either 1 to 20 from the spinner, or LayoutCtl.COUNT_MATCHING_AREA_COUNT when the
         * matching switch is checked.
         */
        public int getPhotoCount() {
            return mPhotoCount;
        }
    }

    public interface OnSelection {
        void onSelection(Selection selection);
    }

    public interface OnCurrentFilter {
        void onCurrentFilter(Selection selection);
    }

    /**
     * Passes every change of the dialog on as the current filter.
     */
    public static class DefaultOnSelectionHandler implements OnSelection {
        /**
         * While null, dispatched selections are dropped.
         */
        private OnCurrentFilter mOnCurrentFilter;

        public DefaultOnSelectionHandler(LayoutFilterDataProvider provider, AdapterLayouts adapter) {
        }

        public void setOnCurrentFilter(OnCurrentFilter onCurrentFilter) {
            mOnCurrentFilter = onCurrentFilter;
        }

        @Override
        public void onSelection(Selection selection) {
            if (mOnCurrentFilter != null) {
                mOnCurrentFilter.onCurrentFilter(selection);
            }
        }
    }

    /**
     * None of these is assigned by this class's own code, yet setup and the handlers read them, so
     * they must be set before setup runs.
     */
    TextView mInfoText;
    ViewGroup mImageCountEnableGroup;
    RadioButton mUseMatchingCountSwitch;
    View mUseMatchingCountSwitchLabel;
    RadioButton mUseCountSpinnerSwitch;
    View mUseCountSpinnerSwitchLabel;
    ViewGroup mStyleFrame;
    ViewGroup mStyleContent;
    ProgressBar mStyleProgress;
    AppCompatSpinner mStyleSpinner;
    ViewGroup mPhotoCountFrame;
    ViewGroup mPhotoCountContent;
    ProgressBar mPhotoCountProgress;
    AppCompatSpinner mPhotoCountSpinner;

    /**
     * Backs the style spinner's adapter directly; dispatch indexes it by the spinner's position.
     */
    private final List<FilterOption> mOptions = new ArrayList<>();
    private OnSelection mOnSelection;
    /**
     * True while setup changes the views on the main thread, so any dispatch reached meanwhile
     * returns without reporting.
     */
    private boolean mSettingUp;

    public ViewLayoutFilter(Context context) {
        super(context);
        setOrientation(VERTICAL);
        build(context);
        // Runs after build, so the views it is given already carry their ids.
        new ViewLayoutFilter_ViewBinding(this, this);
    }

    /**
     * Sets the id and returns the same view, so views can be created and tagged inline.
     */
    private static <V extends View> V id(V v, int id) {
        v.setId(id);
        return v;
    }

    /**
     * Each ProgressBar sits in a FrameLayout over the matching spinner content until setup hides
     * it.
     */
    private void build(Context c) {
        addView(id(new TextView(c), R.id.view_layout_filter_info_text));

        FrameLayout styleFrame = id(new FrameLayout(c), R.id.view_layout_filter_style_frame);
        LinearLayout styleContent = id(new LinearLayout(c), R.id.view_layout_filter_style_content);
        styleContent.addView(id(new AppCompatSpinner(c), R.id.view_layout_filter_style));
        styleFrame.addView(styleContent);
        styleFrame.addView(id(new ProgressBar(c), R.id.view_layout_filter_style_progress));
        addView(styleFrame);

        LinearLayout countGroup = id(new LinearLayout(c), R.id.view_layout_filter_image_count_enable_group);
        countGroup.setOrientation(VERTICAL);
        LinearLayout matching = new LinearLayout(c);
        matching.addView(id(new RadioButton(c), R.id.view_layout_filter_use_matching_count));
        matching.addView(id(new TextView(c), R.id.view_layout_filter_use_matching_count_label));
        countGroup.addView(matching);
        LinearLayout chosen = new LinearLayout(c);
        chosen.addView(id(new RadioButton(c), R.id.view_layout_filter_use_count_spinner));
        chosen.addView(id(new TextView(c), R.id.view_layout_filter_use_count_spinner_label));
        countGroup.addView(chosen);
        addView(countGroup);

        FrameLayout countFrame = id(new FrameLayout(c), R.id.view_layout_filter_photocount_frame);
        LinearLayout countContent = id(new LinearLayout(c), R.id.view_layout_filter_photocount_content);
        countContent.addView(id(new AppCompatSpinner(c), R.id.view_layout_filter_photocount));
        countFrame.addView(countContent);
        countFrame.addView(id(new ProgressBar(c), R.id.view_layout_filter_photocount_progress));
        addView(countFrame);
    }

    public void setOnSelection(OnSelection onSelection) {
        mOnSelection = onSelection;
    }

    /**
     * Fills the dialog (call off the main thread; the views are updated on it).
     */
    public void setup(LayoutFilterDataProvider provider, int currentCount) throws InterruptedException {
        // Runs on the calling thread and may block or throw InterruptedException before any view
        // changes.
        final List<FilterOption> options = provider.getOptions();
        main.ran(() -> {
            mSettingUp = true;
            mOptions.clear();
            mOptions.addAll(options);
            // ArrayAdapter shows each option by toString, which is its name.
            mStyleSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mOptions));
            List<Integer> counts = new ArrayList<>();
            // Position p shows count p + 1, the mapping getChosenCount reverses.
            for (int i = 1; i <= MAX_PHOTO_COUNT; i++) {
                counts.add(i);
            }
            mPhotoCountSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, counts));
            // Any negative currentCount selects matching the page's photo count.
            boolean matching = currentCount < 0;
            mUseMatchingCountSwitch.setChecked(matching);
            mUseCountSpinnerSwitch.setChecked(!matching);
            mPhotoCountSpinner.setEnabled(!matching);
            if (!matching) {
                // currentCount 25 gives min(20, 25) - 1 = 19, showing 20; currentCount 0 gives -1,
                // raised to 0, showing 1.
                mPhotoCountSpinner.setSelection(Math.max(0, Math.min(MAX_PHOTO_COUNT, currentCount) - 1));
            }
            mStyleProgress.setVisibility(GONE);
            mPhotoCountProgress.setVisibility(GONE);
            mSettingUp = false;
        });
    }

    private int getChosenCount() {
        if (mUseMatchingCountSwitch.isChecked()) {
            return LayoutCtl.COUNT_MATCHING_AREA_COUNT;
        }
        // Spinner position 4 yields 5 photos.
        return mPhotoCountSpinner.getSelectedItemPosition() + 1;
    }

    private void dispatch() {
        // Also skips before setup has filled the options, so mOptions.get below never sees an
        // empty list.
        if (mSettingUp || mOnSelection == null || mOptions.isEmpty()) {
            return;
        }
        // An unselected spinner reports -1, raised to 0; min keeps the index within mOptions.
        int pos = Math.max(0, mStyleSpinner.getSelectedItemPosition());
        mOnSelection.onSelection(new Selection(mOptions.get(Math.min(pos, mOptions.size() - 1)), getChosenCount()));
    }

    void onCountEnableClicked(View clicked) {
        // The radio button or its label chooses matching; any other clicked view chooses the
        // spinner count.
        boolean matching = clicked == mUseMatchingCountSwitch || clicked == mUseMatchingCountSwitchLabel;
        mUseMatchingCountSwitch.setChecked(matching);
        mUseCountSpinnerSwitch.setChecked(!matching);
        mPhotoCountSpinner.setEnabled(!matching);
        // Runs after the radios change, so getChosenCount reads the new state.
        dispatch();
    }

    void onStyleSelected(int position) {
        // dispatch re-reads the spinner itself rather than using position.
        dispatch();
    }

    void onPhotoCountSelected(int position) {
        dispatch();
    }
}
