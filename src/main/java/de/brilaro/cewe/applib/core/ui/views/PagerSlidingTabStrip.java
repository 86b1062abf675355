/*
 * Keeps a row of tab titles in step with a ViewPager. setViewPager registers a listener that
 * records the current page and scroll fraction, scrolls the strip so the tab stays centred,
 * redraws, and forwards each event to the optional delegate. notifyDataSetChanged rebuilds the
 * tabs from the adapter's titles, so it must be called again after the adapter changes. onDraw
 * paints the underline, an indicator sliding between the current and next tab, and dividers.
 * Drawing setters only invalidate, while text setters restyle every tab.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The titles of the pages of a {@link ViewPager} as tabs in a row that scrolls along; the selected
 * tab is marked by an indicator bar, below all tabs runs an underline.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout mTabs;
    private final Paint        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stays null until setViewPager; until then notifyDataSetChanged builds no tabs.
     */
    private ViewPager          mPager;
    private ViewPager.OnPageChangeListener mDelegate;

    /**
     * mCurrent is the tab the indicator starts from, and mOffset is the fraction (0 to 1) of the
     * way toward the next tab.
     */
    private int      mCurrent;
    private float    mOffset;
    private int      mIndicatorColor   = 0xff666666;
    /**
     * These sizes are raw pixels and are not scaled by screen density.
     */
    private int      mIndicatorHeight  = 8;
    private int      mUnderlineColor   = 0x1a000000;
    private int      mUnderlineHeight  = 2;
    private int      mUnderlineDistance;
    private boolean  mDividerEnabled   = true;
    private int      mDividerPadding   = 12;
    private int      mDividerColor     = 0x1a000000;
    private boolean  mAllCaps          = true;
    private int      mTabPadding       = 24;
    private int      mTabBottomMargin;
    private Typeface mTypeface;
    private int      mTypefaceStyle    = Typeface.BOLD;
    /**
     * Starts as 12 sp and is converted to pixels in the constructor; setTextSize later takes
     * pixels directly.
     */
    private int      mTextSize         = 12;
    private int      mTextColor        = 0xff666666;
    /**
     * Null means the selected tab uses the normal text colour.
     */
    private Integer  mSelectedTextColor;
    private boolean  mSmoothScroll     = true;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and without this call the underline and indicator
        // would never be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        mTabs.setOrientation(LinearLayout.HORIZONTAL);
        // The tab row is the one direct child that HorizontalScrollView allows.
        addView(mTabs, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The sp to px conversion uses the display metrics, and the cast truncates the result.
        mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mCurrent = position;
                mOffset = positionOffset;
                // The pixel offset is the fraction times the current tab's width. For example,
                // with a tab at left 300, width 200, fraction 0.5 and a strip 400 wide, the offset
                // is 100 and the scroll x is 300 + 100 - (400 - 200) / 2 = 300.
                scrollToTab(position, (int) (positionOffset * widthOf(position)));
                invalidate();
                if (mDelegate != null) {
                    mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only restyles text colours; the indicator position follows onPageScrolled.
                updateTabStyles();
                if (mDelegate != null) {
                    mDelegate.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the strip snaps to the current tab with no offset, so
                    // the last partial offset does not leave it off centre.
                    scrollToTab(mPager.getCurrentItem(), 0);
                }
                if (mDelegate != null) {
                    mDelegate.onPageScrollStateChanged(state);
                }
            }
        });
        // Builds the tabs at once, so the strip is filled as soon as a pager is set.
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegate = listener;
    }

    /**
     * Builds the tabs anew from the titles of the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // Clears the old tabs first, so repeated calls do not add duplicates.
        mTabs.removeAllViews();
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            // A null title is shown as an empty tab.
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setFocusable(true);
            // A tap only moves the pager; the strip follows through the pager listener.
            tab.setOnClickListener(v -> mPager.setCurrentItem(position, mSmoothScroll));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.bottomMargin = mTabBottomMargin;
            mTabs.addView(tab, lp);
        }
        // Syncs the indicator with the pager's current item before styling.
        mCurrent = mPager.getCurrentItem();
        updateTabStyles();
    }

    private void updateTabStyles() {
        // Is -1 without a pager, so no tab gets the selected colour.
        int selected = mPager == null ? -1 : mPager.getCurrentItem();
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tab.setTypeface(mTypeface, mTypefaceStyle);
            tab.setAllCaps(mAllCaps);
            tab.setTextColor(i == selected && mSelectedTextColor != null ? mSelectedTextColor : mTextColor);
            ((LinearLayout.LayoutParams) tab.getLayoutParams()).bottomMargin = mTabBottomMargin;
        }
        // Relayout is needed because padding, text size and margins change the tab widths.
        requestLayout();
        invalidate();
    }

    private int widthOf(int position) {
        View tab = mTabs.getChildAt(position);
        // A missing tab counts as width 0, so no offset is added.
        return tab == null ? 0 : tab.getWidth();
    }

    private void scrollToTab(int position, int offset) {
        View tab = mTabs.getChildAt(position);
        if (tab != null) {
            // Centres the tab in the visible width. The result is clamped at 0: a tab at left 50,
            // width 100 in a strip 400 wide gives 50 - 150 = -100, which becomes 0.
            scrollTo(Math.max(0, tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tabs there is nothing to draw, and this also keeps getChildAt below from reading
        // index -1.
        if (isInEditMode() || mTabs.getChildCount() == 0) {
            return;
        }
        // The bottom line shared by the underline and the indicator, raised by mUnderlineDistance.
        int height = getHeight() - mUnderlineDistance;
        mPaint.setColor(mUnderlineColor);
        canvas.drawRect(0, height - mUnderlineHeight, mTabs.getWidth(), height, mPaint);

        // Clamps mCurrent to the last tab in case the tabs were rebuilt with fewer pages.
        View tab = mTabs.getChildAt(Math.min(mCurrent, mTabs.getChildCount() - 1));
        float left = tab.getLeft();
        float right = tab.getRight();
        if (mOffset > 0 && mCurrent + 1 < mTabs.getChildCount()) {
            View next = mTabs.getChildAt(mCurrent + 1);
            // Interpolates linearly toward the next tab. With mOffset 0.25, current tab 0..100 and
            // next tab 100..300, the indicator spans 25..150.
            left = mOffset * next.getLeft() + (1 - mOffset) * left;
            right = mOffset * next.getRight() + (1 - mOffset) * right;
        }
        mPaint.setColor(mIndicatorColor);
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

        if (mDividerEnabled) {
            mPaint.setColor(mDividerColor);
            // Draws one divider fewer than the tab count, at the right edge of each tab except the
            // last.
            for (int i = 0; i < mTabs.getChildCount() - 1; i++) {
                View t = mTabs.getChildAt(i);
                canvas.drawLine(t.getRight(), mDividerPadding, t.getRight(), height - mDividerPadding, mPaint);
            }
        }
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int px) {
        mIndicatorHeight = px;
        invalidate();
    }

    public void setUnderlineColor(int color) {
        mUnderlineColor = color;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        mUnderlineHeight = px;
        invalidate();
    }

    /**
     * @param px the distance of the underline (and indicator) from the bottom
     */
    public void setUnderlineDistance(int px) {
        mUnderlineDistance = px;
        invalidate();
    }

    public void setDividerEnabled(boolean enabled) {
        mDividerEnabled = enabled;
        invalidate();
    }

    public void setDividerPadding(int px) {
        mDividerPadding = px;
        invalidate();
    }

    public void setAllCaps(boolean allCaps) {
        mAllCaps = allCaps;
        updateTabStyles();
    }

    public void setTabPaddingLeftRight(int px) {
        mTabPadding = px;
        updateTabStyles();
    }

    public void setTabBottomMargin(int px) {
        mTabBottomMargin = px;
        updateTabStyles();
    }

    public void setTypeface(Typeface typeface, int style) {
        mTypeface = typeface;
        mTypefaceStyle = style;
        updateTabStyles();
    }

    /**
     * @param px the text size in pixels
     */
    public void setTextSize(int px) {
        mTextSize = px;
        updateTabStyles();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    /**
     * Once set, the field cannot go back to null, so the selected tab keeps a colour of its own.
     */
    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        updateTabStyles();
    }

    /**
     * @param gravity how the tabs sit in the strip when they do not fill it, e.g. Gravity.CENTER
     */
    public void setTabContainerGravity(int gravity) {
        // Only has an effect when the tabs together are narrower than the strip.
        mTabs.setGravity(gravity);
    }

    /**
     * @param smoothScroll whether a click on a tab scrolls the pager smoothly
     */
    public void setSmoothScroll(boolean smoothScroll) {
        // Read at tap time, so no rebuild of the tabs is needed.
        mSmoothScroll = smoothScroll;
    }
}
