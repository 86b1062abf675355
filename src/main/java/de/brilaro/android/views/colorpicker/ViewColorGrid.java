/*
 * Shows a scrollable grid of square color swatches, one per entry of the given color list, and
 * marks the selected one with an accept bitmap. The grid is built in onMeasure and rebuilt only
 * when the offered width changes. The column count comes from that width divided by
 * UIProperties.GetMinSize. Each swatch's view id is its list index, which lets selectColor turn a
 * color back into a position. Clicking a swatch calls selectColor, which moves the marker on the
 * UI queue and reports the old color, new color and index to the listener.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;
import de.brilaro.android.views.ViewImage;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ViewColorGrid extends ScrollView {
    /**
     * Maps each color to its swatch. If a color appears twice, only the later swatch stays under
     * that key.
     */
    private Map<Integer, View> mViewMap = new TreeMap<>();
    private List<Integer> mFavoriteColors;
    /**
     * Width the grid was last built for. Null forces the first build.
     */
    private Integer mLastWidth;
    private LinearLayout mLLVer;
    /**
     * Index into mFavoriteColors. It is -1 when the current color is not in the list.
     */
    private int mSelectedPosition = 0;
    private ViewImage mSelectedView;
    private ViewColorGridListener mListener;

    public ViewColorGrid(Context context, List<Integer> favoriteColors, int selectedColor) {
        super(context);
        mFavoriteColors = favoriteColors;
        // indexOf gives -1 for a missing color. No swatch is then marked, and the first
        // selectColor reports 0 as the old color.
        mSelectedPosition = mFavoriteColors.indexOf(selectedColor);
    }

    public void selectColor(final int clr) {
        // Posted, so the change runs later on the view's UI queue rather than inside the caller.
        post(() -> {
            // Reported as the old color when nothing was selected yet.
            int oldColor = 0;

            if (mSelectedPosition >= 0) {
                oldColor = mFavoriteColors.get(mSelectedPosition);
            }

            if (mSelectedView != null) {
                mSelectedView.setBitmap((IBitmap) null);
            }

            // clr must be a color shown in the built grid, because the swatch is found by color.
            mSelectedView = (ViewImage) mViewMap.get(clr);
            mSelectedView.setBitmap(R.drawable.colorpicker_accept);
            // The id holds the list index set in initIfNeeded, which turns the color back into a
            // position.
            mSelectedPosition = mSelectedView.getId();


            if (mListener != null) {
                mListener.onColorChanged(oldColor, mFavoriteColors.get(mSelectedPosition), mSelectedPosition);
            }
        });
    }

    private void initIfNeeded(int width) {
        // Measure passes often repeat the same width, so the views are kept when nothing changed.
        if (mLastWidth != null && mLastWidth == width) return;

        mLastWidth = width;

        // mViewMap is not cleared, but rebuilding from the same list overwrites each key with its
        // new swatch.
        removeAllViews();

        mLLVer = new LinearLayout(getContext());
        mLLVer.setOrientation(LinearLayout.VERTICAL);

        int minWidth = UIProperties.GetMinSize();
        final int numItems = mFavoriteColors.size();
        // Example: width 500 and min size 96 give 5 columns of 100 px swatches. With 12 colors
        // that makes 12 / 5 = 2 rows plus 1 for the remainder, so 3 rows with 2 swatches in the
        // last. Math.max keeps at least one column when the width is below the min size.
        final int columns = Math.max(1, width / minWidth);
        int widthScaled = (width / columns);

        int numRows = numItems / columns;
        if (numItems % columns > 0) numRows++;


        for (int y = 0, i = 0; y < numRows && i < numItems; y++) {
            LinearLayout llHor = new LinearLayout(getContext());
            llHor.setOrientation(LinearLayout.HORIZONTAL);

            for (int x = 0; x < columns && i < numItems; x++, i++) {
                // Final so the click listener below can capture it.
                final int clr = mFavoriteColors.get(i);

                ViewImage child = new ViewImage(getContext());
                child.setId(i);

                mViewMap.put(clr, child);

                // Restores the marker on the selected swatch after a rebuild.
                if (i == mSelectedPosition) {
                    child.setBitmap(R.drawable.colorpicker_accept);
                    mSelectedView = child;
                }

                child.setBackgroundColor(mFavoriteColors.get(i));
                llHor.addView(child, new ViewGroup.LayoutParams(widthScaled, widthScaled));

                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectColor(clr);
                    }
                });
            }

            mLLVer.addView(llHor);
        }

        addView(mLLVer);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Uses the spec's size whatever its mode, then lets ScrollView measure the rebuilt
        // children.
        initIfNeeded(maxWidth);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setListenerOnColorChanged(ViewColorGridListener viewColorPickerListener) {
        mListener = viewColorPickerListener;
    }

    public interface ViewColorGridListener {
        public void onColorChanged(int oldColor, int newColor, int index);
    }
}
