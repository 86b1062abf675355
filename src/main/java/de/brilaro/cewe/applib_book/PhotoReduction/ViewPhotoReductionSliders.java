package de.brilaro.cewe.applib_book.PhotoReduction;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.ButterKnife;
import de.brilaro.cewe.applib.book.R;

/**
 * The bar of the photo reduction: the page count (tap to choose another), the price (tap for the
 * price note) and the button to go on.
 */
public class ViewPhotoReductionSliders extends FrameLayout {

    /**
     * Told when the user chose another configuration.
     */
    public interface OnConfigChanged {
        /**
         * @param reduceNow whether the photos are to be reduced to the new count right away
         */
        void onConfigChanged(int numPages, int numPhotos, boolean reduceNow);
    }

    View     mNumPagesFrame;
    View     mPriceFrame;
    TextView mNumPages;
    TextView mButtonNext;
    TextView mPriceText;

    private OnConfigChanged mOnConfigChanged;
    private Runnable        mOnClickDisclaimer;
    private int             mMinPages  = 1;
    private int             mMaxPages  = 1;
    private int             mPageStep  = 1;
    private int             mPageCount = 1;

    public ViewPhotoReductionSliders(@NonNull Context context) {
        this(context, null);
    }

    public ViewPhotoReductionSliders(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View content = LayoutInflater.from(context).inflate(R.layout.products_photo_reduction_sliders, this, true);
        ButterKnife.bind(this, content);
    }

    public void setOnConfigChanged(OnConfigChanged listener) {
        mOnConfigChanged = listener;
    }

    public void setOnClickActionButton(Runnable action) {
        mButtonNext.setOnClickListener(action == null ? null : v -> action.run());
    }

    public void setOnClickDisclaimer(Runnable action) {
        mOnClickDisclaimer = action;
    }

    public void setActionButtonEnabled(boolean enabled) {
        mButtonNext.setEnabled(enabled);
        mButtonNext.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setPriceText(String text) {
        mPriceText.setText(text);
    }

    /**
     * The page counts on offer: from min to max in steps.
     */
    public void setPageRange(int minPages, int maxPages, int pageStep) {
        mMinPages = minPages;
        mMaxPages = Math.max(minPages, maxPages);
        mPageStep = Math.max(1, pageStep);
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        mNumPages.setText(String.valueOf(pageCount));
    }

    /**
     * Lets the user pick a page count of the range; a new count is reported with the photos to be
     * reduced right away.
     */
    void onPageCountSelected() {
        int count = (mMaxPages - mMinPages) / mPageStep + 1;
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = String.valueOf(mMinPages + i * mPageStep);
        }
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(values);
        picker.setValue(Math.max(0, Math.min(count - 1, (mPageCount - mMinPages) / mPageStep)));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.number_of_pages)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int pages = mMinPages + picker.getValue() * mPageStep;
                    if (pages != mPageCount) {
                        setPageCount(pages);
                        if (mOnConfigChanged != null) {
                            mOnConfigChanged.onConfigChanged(pages, 0, true);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void onClickPrice(View v) {
        if (mOnClickDisclaimer != null) {
            mOnClickDisclaimer.run();
        }
    }
}
