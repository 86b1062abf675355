/*
 * Lays out a color picker in one row: a hue strip between two cursor views, a saturation/value
 * square, an optional opacity slider, and a column with the new-color view above the favorite
 * colors list. The current color lives in currentColorHsv. Touches on the hue strip write the hue,
 * ColorPickView calls update to write saturation and value, and setColor replaces all three. After
 * such changes the code pushes the color to the child views and repositions the cursors and the
 * square's target. onMeasure sizes the square from the width left over, capped by the height. The
 * first onLayout after construction or setOldColor calls setInitialColor, because positions depend
 * on measured sizes.
 */
package de.brilaro.android.views.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;

import java.util.List;

/**
 * Displays the color picker together with the necessary elements which are all separate views.
 */
public class ViewColorPicker extends ViewGroup implements FavoriteColorsListView.FavColorListener, ColorPickView.SatValListener {
    /**
     * Current color as hue, saturation and value.
     */
    final float[] currentColorHsv = new float[3];
    /**
     * Created only when withOpacitySlider is true, so all uses check for null.
     */
    private OpacityPicker mOpacityPicker;
    private List<Integer> mUsedColors;
    /**
     * When true, moveCursor and moveTarget do nothing.
     */
    private boolean mIsPurePicker;
    private CursorView mCursorViewL;
    private CursorView mCursorViewR;
    private ColorPickView mSatValView;
    private ImageView mHueView;
    private Context mContext;
    /**
     * Makes the next onLayout call setInitialColor once the children have their sizes and
     * positions.
     */
    private boolean mLayoutFirstTime = true;
    /**
     * The color given at construction or via setOldColor, returned by getOldColor.
     */
    private int mOldColor;
    private boolean mWithOpacitySlider;
    private int mTextColor;
    private RecentColorController mRecentcolorController;
    private NewCurrentColorView mNewCurrentColor;

    public ViewColorPicker(Context context, RecentColorController recentColorsController, int oldColor, int textColor, boolean withOpacitySlider) {
        super(context);


        mRecentcolorController = recentColorsController;

        mWithOpacitySlider = withOpacitySlider;

        // -1 is the sentinel for "no color". As an ARGB int it is also opaque white, so passing
        // white starts the picker on red.
        if (oldColor != -1) {
            Color.colorToHSV(oldColor, currentColorHsv);
            mOldColor = oldColor;
        }
        else {
            Color.colorToHSV(Color.RED, currentColorHsv); //set as default RED
            mOldColor = Color.RED;
        }

        mTextColor = textColor;

        // Must be set before setupUI, which hands it to every child constructor.
        mContext = getContext();

        setupUI();
    }

    public ViewColorPicker(Context context, RecentColorController recentColorsController, int oldColor, int textColor) {
        this(context, recentColorsController, oldColor, textColor, false);
    }

    /**
     * Does not request a layout itself. The cursors and target move at the next layout pass
     * through mLayoutFirstTime.
     */
    public void setOldColor(int color) {
        Color.colorToHSV(color, currentColorHsv);

        mLayoutFirstTime = true;

        mSatValView.setHue(getHue());
        mNewCurrentColor.setColor(getColorWithAlpha());

        mOldColor = color;

        if (mOpacityPicker != null) {
            // The opacity slider gets the color as passed, alpha included.
            mOpacityPicker.setBaseColor(color);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int spacing = UIProperties.GetMarginMin();

        int x = getPaddingLeft();
        int y = getPaddingTop();

        // Cursors start at y 0 rather than the top padding, and extend to the padding plus their
        // measured height.
        mCursorViewL.layout(x, 0, x + mCursorViewL.getMeasuredWidth(), y + mCursorViewL.getMeasuredHeight());
        x += mCursorViewL.getMeasuredWidth();

        mHueView.layout(x, y, x + mHueView.getMeasuredWidth(), y + mHueView.getMeasuredHeight());
        x += mHueView.getMeasuredWidth();

        mCursorViewR.layout(x, 0, x + mCursorViewR.getMeasuredWidth(), y + mCursorViewR.getMeasuredHeight());
        x += mCursorViewR.getMeasuredWidth();
        x += spacing;

        mSatValView.layout(x, y, x + mSatValView.getMeasuredWidth(), y + mSatValView.getMeasuredHeight());
        x += mSatValView.getMeasuredWidth();
        x += spacing;

        if (mOpacityPicker != null) {
            mOpacityPicker.layout(x, y, x + mOpacityPicker.getMeasuredWidth(), y + mOpacityPicker.getMeasuredHeight());
            x += mOpacityPicker.getMeasuredWidth();
            x += spacing;
        }

        // A hidden new-color view is not placed, but its measured height is still reserved, so the
        // favorites list does not move.
        if (mNewCurrentColor.getVisibility() == VISIBLE) {
            mNewCurrentColor.layout(x, y, x + mNewCurrentColor.getMeasuredWidth(), y + mNewCurrentColor.getMeasuredHeight());
        }
        y += mNewCurrentColor.getMeasuredHeight();
        y += spacing;

        // Placed in the same column as the new-color view, directly below it and one spacing
        // lower.
        mFavColorsView.layout(x, y, x + mFavColorsView.getMeasuredWidth(), y + mFavColorsView.getMeasuredHeight());
        x += mNewCurrentColor.getMeasuredWidth();
        y = getPaddingTop();
        x += spacing;

        // Runs after the children are positioned, because moveCursor reads the hue view's top and
        // bottom.
        if (mLayoutFirstTime) {
            mLayoutFirstTime = false;
            setInitialColor();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int maxWidth = width - getPaddingLeft() - getPaddingRight();
        int maxHeight = height - getPaddingTop() - getPaddingBottom();

        int cursorWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int cursorHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        // This first measure only provides widths for the square's size. Cursors are measured
        // again below with the square's height.
        mCursorViewL.measure(cursorWidthSpec, cursorHeightSpec);
        mCursorViewR.measure(cursorWidthSpec, cursorHeightSpec);

        if (mOpacityPicker != null) {
            mOpacityPicker.measure(cursorWidthSpec, cursorHeightSpec);
        }

        int currentColorSize = UIProperties.GetMinSize();
        int currentColorWidthSpec = MeasureSpec.makeMeasureSpec(currentColorSize, MeasureSpec.EXACTLY);
        mNewCurrentColor.measure(currentColorWidthSpec, cursorHeightSpec);

        int spacing = UIProperties.GetMarginMin();

        // Example: maxWidth 800, cursors 20 px each, min size 96, spacing 8, no slider: 800 - 20 -
        // 96 - 20 - 8 - 8 - 96 - 8 = 544. With maxHeight 400 the square becomes 400. The three
        // spacings match the three added in width2.
        int satValSize = maxWidth;
        satValSize -= mCursorViewL.getMeasuredWidth();
        satValSize -= UIProperties.GetMinSize(); //hue view
        satValSize -= mCursorViewR.getMeasuredWidth();
        satValSize -= spacing;
        satValSize -= spacing;
        satValSize -= mNewCurrentColor.getMeasuredWidth();
        satValSize -= spacing;
        if (mOpacityPicker != null) {
            satValSize -= mOpacityPicker.getMeasuredWidth();
            satValSize -= spacing;
        }

        satValSize = Math.min(satValSize, maxHeight);

        int satValWidthSpec = MeasureSpec.makeMeasureSpec(satValSize, MeasureSpec.EXACTLY);
        int satValHeightSpec = MeasureSpec.makeMeasureSpec(satValSize, MeasureSpec.EXACTLY);
        mSatValView.measure(satValWidthSpec, satValHeightSpec);

        //measure Hue view
        cursorWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        // Measured again with the square's exact height, so the cursors and slider match it.
        mCursorViewL.measure(cursorWidthSpec, satValHeightSpec);
        mCursorViewR.measure(cursorWidthSpec, satValHeightSpec);

        if (mOpacityPicker != null) {
            mOpacityPicker.measure(cursorWidthSpec, satValHeightSpec);
        }

        int hueSize = UIProperties.GetMinSize();
        int hueViewWidthSpec = MeasureSpec.makeMeasureSpec(hueSize, MeasureSpec.EXACTLY);
        mHueView.measure(hueViewWidthSpec, satValHeightSpec);

        // The favorites list gets the square's height minus the new-color view and one spacing.
        int favColorsSize = satValSize;
        favColorsSize -= mNewCurrentColor.getMeasuredHeight();
        favColorsSize -= spacing;
        int favColorsWidthSpec = MeasureSpec.makeMeasureSpec(favColorsSize, MeasureSpec.EXACTLY);

        // Width is the hue strip's exact min size. favColorsWidthSpec is passed as the height
        // spec.
        mFavColorsView.measure(hueViewWidthSpec, favColorsWidthSpec);

        int width2 = mCursorViewL.getMeasuredWidth()
                + mHueView.getMeasuredWidth()
                + mCursorViewR.getMeasuredWidth()
                + spacing
                + mSatValView.getMeasuredWidth()
                + spacing
                + mNewCurrentColor.getMeasuredWidth()
                + spacing;

        if (mOpacityPicker != null) {
            width2 += mOpacityPicker.getMeasuredWidth();
            width2 += spacing;
        }

        // The measured width is the sum of the children, so the view may be narrower than the
        // space offered.
        width2 += getPaddingLeft() + getPaddingRight();

        setMeasuredDimension(width2, satValSize + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Called by the class constructor to initialise the view elements.
     */
    private void setupUI() {
        // setup mCursorViewL, a wrapper around a bitmap that can be positioned with fixed x and variable y.
        mCursorViewL = new CursorView(mContext, CursorView.Orientation.RIGHT);

        // same as mCursorViewL for the opposite side
        mCursorViewR = new CursorView(mContext, CursorView.Orientation.LEFT);

        // bitmap view displaying hue wheel
        mHueView = new ImageView(mContext);
        mHueView.setImageResource(R.drawable.colorpicker_hue);
        // Stretches the hue image to fill the strip's measured size.
        mHueView.setScaleType(ImageView.ScaleType.FIT_XY);
        mHueView.setOnTouchListener(new OnTouchListener() {
            /**
             * Event listener for hue picker.
             */
            public boolean onTouch(View v, MotionEvent event) {
                // Down, move and up all pick a hue, so both taps and drags work.
                if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) {

                    float y = event.getY();

                    if (y < 0f)
                        y = 0F;
                    // Clamped just below the height. Otherwise the bottom would give hue 0, the
                    // same as the top, and the cursor would jump upward.
                    if (y > mHueView.getMeasuredHeight())
                        y = mHueView.getMeasuredHeight() - .001f; // to avoid looping from end to start.

                    // The top gives 360 (wrapped to 0) and the bottom approaches 0. Example:
                    // height 400, y 200 gives 360 - 0.9 * 200 = 180.
                    float hue = 360f - 360f / mHueView.getMeasuredHeight() * y;
                    // Keeps the hue in [0, 360), where 360 and 0 are the same color.
                    if (hue == 360)
                        hue = 0;
                    setHue(hue);
                    mSatValView.setHue(getHue());
                    mNewCurrentColor.setColor(getColor());

                    mFavColorsView.updateColors(getColor());

                    if (mOpacityPicker != null) {
                        int color = getColor();
                        mOpacityPicker.setBaseColor(Color.argb(mOpacityPicker.getCurrentAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
                    }

                    // update view
                    moveCursor();
                    moveTarget();
                    return true;
                }
                return false;
            }
        });

        if (mWithOpacitySlider) {
            mOpacityPicker = new OpacityPicker(getContext());
            mOpacityPicker.setBaseColor(mOldColor);
            mOpacityPicker.setOpacityChangedListener(new OpacityPicker.OpacityChangedListener() {
                @Override
                public void onOpacityChange(int currentAlpha) {
                    // Routed through setColor, which sends the alpha back to the slider and
                    // repositions the cursors and target.
                    setColor(getColorWithAlpha(), 0);
                }
            });
        }

        // bitmap view displaying color target
        mSatValView = new ColorPickView(mContext, this);
        // Passes this as the SatValListener, so touches on the square arrive in update.
        mSatValView.setHue(getHue());

        mNewCurrentColor = new NewCurrentColorView(mContext, getColor(), mTextColor);

        // Passes this as the FavColorListener, through which the list calls setColor,
        // getCurrentColor and setCurrentColorViewVisibility.
        mFavColorsView = new FavoriteColorsListView(mContext, mRecentcolorController, this);

        /* add the elements to view  group */
        addView(mHueView);
        addView(mSatValView);
        addView(mCursorViewL);
        addView(mCursorViewR);
        addView(mFavColorsView);
        addView(mNewCurrentColor);

        if (mOpacityPicker != null) {
            addView(mOpacityPicker);
        }
    }

    /**
     * Sets the position of the control elements based on current color.
     */
    public void setInitialColor() {
        // Needs measured sizes and the hue view's position, which is why onLayout calls it on the
        // first pass.
        moveCursor();
        moveTarget();

        mFavColorsView.updateColors(getColor());
        invalidate();
    }

    @Override
    public void setColor(int color, int index) {
        // HSV holds no alpha. The alpha survives only through the opacity slider; without one,
        // getColor returns it as 255. The index argument is not used.
        Color.colorToHSV(color, currentColorHsv);

        mSatValView.setHue(getHue());
        mNewCurrentColor.setColor(color);

        if (mOpacityPicker != null) {
            mOpacityPicker.setCurrentAlpha(Color.alpha(color));
        }

        moveTarget();
        moveCursor();
    }

    @Override
    public int getCurrentColor() {
        return getColorWithAlpha();
    }

    @Override
    public void setCurrentColorViewVisibility(int visibility) {
        mNewCurrentColor.setVisibility(visibility);
        invalidate();
    }

    public int getOldColor() {
        return mOldColor;
    }

    @Override
    public void update(float x, float y) {
        // Example: square 400 x 400, touch at (100, 100) gives saturation 0.25 and value 0.75.
        // Values are not clamped here.
        setSat(1f / mSatValView.getMeasuredWidth() * x);
        setVal(1f - 1f / mSatValView.getMeasuredHeight() * y);

        int clr = getColorWithAlpha();
        mNewCurrentColor.setColor(getColorWithAlpha());

        mFavColorsView.updateColors(getColor());

        if (mOpacityPicker != null) {
            int color = getColor();
            mOpacityPicker.setBaseColor(Color.argb(mOpacityPicker.getCurrentAlpha(), Color.red(color), Color.green(color), Color.blue(color)));
        }

        if (mListener != null) {
            if (mOpacityPicker != null) {
                clr = Color.argb(mOpacityPicker.getCurrentAlpha(), Color.red(clr), Color.green(clr), Color.blue(clr));
            }

            // The listener gets the color with the slider's alpha, or opaque without a slider.
            mListener.onColorChanged(clr);
        }
    }

    public int getColorAlpha() {
        if (mOpacityPicker != null)
            return mOpacityPicker.getCurrentAlpha();
        // Without a slider the color is fully opaque.
        return 255;
    }

    public int getColorWithAlpha() {
        // getColor already applies the slider's alpha.
        return getColor();
    }

    /**
     * Moves the cursor to indicate the hue.
     */
    protected void moveCursor() {
        if (!mIsPurePicker) {
            final int topX = mHueView.getTop();
            final int bottomX = mHueView.getBottom();
            // Inverse of the hue touch mapping. Example: hue 180 on a 400 px strip gives y 200.
            // Hue 0 gives y = height, which the next line maps to the top.
            final float y = mHueView.getMeasuredHeight() - (getHue() * mHueView.getMeasuredHeight() / 360);

            // Subtracts half the cursor width so the cursor centers on the hue position.
            int selectedIndex = (int) (topX + ((y == mHueView.getMeasuredHeight()) ? 0 : y) - Math
                    .floor(mCursorViewL.getMeasuredWidth() / 2));
            // Keeps the cursor between the strip's top and bottom, each offset by half the cursor
            // width.
            if (selectedIndex >= bottomX - mCursorViewL.getMeasuredWidth() / 2) {
                selectedIndex = bottomX - mCursorViewL.getMeasuredWidth() / 2;
            } else if (selectedIndex <= topX - mCursorViewL.getMeasuredWidth() / 2) {
                selectedIndex = topX - mCursorViewL.getMeasuredWidth() / 2;
            }

            mCursorViewL.setPosition(0, selectedIndex);
            mCursorViewR.setPosition(0, selectedIndex);
        }
    }

    /**
     * Moves the target to indicate color saturation and value.
     */
    public void moveTarget() {
        if (!mIsPurePicker) {
            // Inverse of update. Example: saturation 0.25 on a 400 px square gives x 100; value
            // 0.75 gives y 100.
            float x = getSat() * mSatValView.getMeasuredWidth();
            float y = (1 - getVal()) * mSatValView.getMeasuredHeight();

            mSatValView.setCoordinates(x, y);

        }
    }

    public int getColor() {
        int clr = Color.HSVToColor(currentColorHsv);
        // HSVToColor returns an opaque color. Its alpha is replaced by the slider's value, or 255
        // without a slider.
        clr = Color.argb(mOpacityPicker != null ? mOpacityPicker.getCurrentAlpha() : 255, Color.red(clr), Color.green(clr),
                Color.blue(clr));
        return clr;
    }

    private float getHue() {
        // Index 0 is hue in degrees [0, 360). Indices 1 and 2 are saturation and value in [0, 1].
        return currentColorHsv[0];
    }

    private float getSat() {
        return currentColorHsv[1];
    }

    private float getVal() {
        return currentColorHsv[2];
    }

    private void setHue(float h) {
        currentColorHsv[0] = h;
    }

    private void setSat(float s) {
        currentColorHsv[1] = s;
    }

    private void setVal(float v) {
        currentColorHsv[2] = v;
    }

    /**
     * Notified only from update, when the saturation/value square is touched.
     */
    private Listener mListener;
    private FavoriteColorsListView mFavColorsView;

    /**
     * Sets up the view to send color updates.
     *
     * @param l the listener
     */
    public void setListener(Listener l) {
        mListener = l;
    }

    public interface Listener {
        /**
         * Called whenever colors are updated.
         *
         * @param color The new color.
         */
        void onColorChanged(int color);
    }

}
