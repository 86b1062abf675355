/*
 * Horizontal bar that shows an optional filter button on the left, a scroll list filling the
 * remaining width, and a centred progress bar while loading; it slides open and closed through an
 * ASlide helper. Sliding calls are forwarded to the slide, and adapter and pressed-handler calls
 * to the list. Loading state is kept in two flags that setToInitializing and setToInitialized
 * change at once, while the matching progress-bar and button changes are posted to the view's
 * queue. setLoading changes the same widgets directly without touching the flags.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.ASlidable;
import de.brilaro.android.core.ui.animation.ASlide;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

/**
 * ViewBar with filter button and ScrollList, which can slide in and out
 */
public class ViewBarDnD extends ViewGroup implements ASlidable, IBarDnD {
    /**
     * View tag key under which an item view may carry an OnClickListener; the list's click handler
     * looks it up on each click.
     */
    public static int VIEW_ONCLICK_LISTENER_TAG = R.id.dndBarOnClickTag;
    private final Class<? extends ViewBarTools.ToolType> mBarType;
    private ImageView mBtnFilter;
    private LayoutFrame mViewBtnFilter;
    private MVW_ScrollListHorz mScrollList;
    private ProgressBar mProgressBar;
    /**
     * The two flags change together: initializing sets the first false and the second true,
     * initialized does the reverse, and an enabled orientation change clears both.
     */
    private boolean mIsInitialized = false;
    private boolean mIsInitializing = false;
    /**
     * When false, notifyOrientationChanged leaves both loading flags unchanged.
     */
    private boolean mReinitAfterOrientationChangeEnabled = false;
    private int mTitleResId;



    public ViewBarDnD(Context context, Class<? extends ViewBarTools.ToolType> barType, boolean showFilterIfPresent, int titleResId) {
        super(context);
        mBarType = barType;
        mTitleResId = titleResId;
        setBackgroundColor(0xCCC8C8C8);
        mScrollList = new MVW_ScrollListHorz(context);
        mScrollList.setChildrenPressable(true);
        mScrollList.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        mScrollList.setPaddingBetweenChildreen(4);
        mScrollList.setPaddingLayout(4, 0, 4, 0);
        // An item click runs only the listener stored in the clicked view's tag; views without
        // that tag ignore clicks.
        mScrollList.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener() {
            @Override
            public void onClicked(View view, int idx) {
                Object l = view.getTag(VIEW_ONCLICK_LISTENER_TAG);
                if (l != null) {
                    ((OnClickListener) l).onClick(view);
                }
            }
        });
        addView(mScrollList);

        // At construction the bar has not been measured, so the measured height is 0 here;
        // onMeasure later sets the translocation again.
        mSlide = new ASlide(this, 0, getMeasuredHeight(), false);
        mSlide.setDuration(UIProperties.GetAnimationDuration());

        // The filter button is built in every case; the flag only decides whether it starts
        // visible or GONE.
        initButton();
        if (showFilterIfPresent) {
            showFilterButtonIfPresent();
        } else {
            hideFilterButtonIfPresent();
        }

        // The progress bar is added last, so it is drawn over the list, and it starts visible
        // until setToInitialized or setLoading(false) hides it.
        mProgressBar = new ProgressBar(getContext());
        addView(mProgressBar);
    }


    public void showFilterButtonIfPresent() {
        if (mViewBtnFilter != null) {
            mViewBtnFilter.setVisibility(View.VISIBLE);
        }
    }


    public void hideFilterButtonIfPresent() {
        if (mViewBtnFilter != null) {
            mViewBtnFilter.setVisibility(View.GONE);
        }
    }

    public View getDraggableView() {
        return mScrollList;
    }

    /**
     * Touch listeners go to the scroll list rather than to the bar, so touches handled there are
     * the ones on the list area.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mScrollList.setOnTouchListener(l);
    }

    public View getFilterButton() {
        return mBtnFilter;
    }

    private void initButton() {
        // inflate LayoutFrame + ImageView
        Context ctx = getContext();

        mViewBtnFilter = new LayoutFrame(ctx);
        mViewBtnFilter.setBackgroundColor(0xCCFFFFFF);
        mViewBtnFilter.setGravity(Gravity.CENTER);
        LayoutInflater.from(getContext()).inflate(R.layout.fp_bar_settings_button, mViewBtnFilter, true);

        // The button stays disabled until setToInitialized or setLoading(false) enables it.
        mBtnFilter = (ImageView) mViewBtnFilter.findViewById(R.id.fp_bar_settings_button);
        // disabled as default, enabled once initialized
        mBtnFilter.setEnabled(false);

        addView(mViewBtnFilter);
    }

    public void setFilterButtonRes(Drawable drawable) {
        mBtnFilter.setImageDrawable(drawable);
    }

    public void setListenerBtnFilter(OnClickListener listener) {
        mBtnFilter.setOnClickListener(listener);
    }

    public MVW_ScrollListHorz getScrollList() {
        return mScrollList;
    }


    private ASlide mSlide;

    /**
     * start animation to open ViewBar, which have slidebehaviour
     */
    @Override
    public boolean open() {
        return mSlide.open();
    }

    /**
     * start animation to close ViewBar, which have slidebehaviour
     */
    @Override
    public boolean close() {
        return mSlide.close();
    }

    @Override
    public void openClose() {
        // A bar that is opening counts as open here, so a second call during the opening animation
        // closes it.
        if (mSlide.isOpenOrOpening()) {
            close();
        } else {
            open();
        }
    }

    /**
     * true, if animation to open or close had ended
     */
    @Override
    public boolean slidingHadEnded() {
        return mSlide.animHasEnded();
    }

    /**
     * @return slide position offset
     */
    @Override
    public int getSlidePosition() {
        return mSlide.getPositionOffset();
    }

    @Override
    public boolean isOpenOrOpening() {
        return mSlide.isOpenOrOpening();
    }

    @Override
    public boolean isCloseOrClosing() {
        return mSlide.isCloseOrClosing();
    }

    @Override
    public void setSlideListener(ASlide.SlideListener slideListener) {
        mSlide.setSlideListener(slideListener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed left to right: the visible filter button at x 0, then the list
        // starting at its width, with the progress bar centred over the whole bar.
        int left = 0;

        // layout filter button
        if (mViewBtnFilter != null && mViewBtnFilter.getVisibility() == View.VISIBLE) {
            mViewBtnFilter.layout(0, 0, mViewBtnFilter.getMeasuredWidth(), mViewBtnFilter.getMeasuredHeight());
            left += mViewBtnFilter.getMeasuredWidth();
        }
        // layout list
        mScrollList.layout(left, 0, left + mScrollList.getMeasuredWidth(), 0 + mScrollList.getMeasuredHeight());

        if (mProgressBar.getVisibility() == View.VISIBLE) {
            int selfWidth = getMeasuredWidth();
            int selfHeight = getMeasuredHeight();
            // Centring example: a 600 by 100 bar with a 40 by 40 progress bar gives left 280 and
            // top 30.
            int mLeft = selfWidth / 2 - mProgressBar.getMeasuredWidth() / 2;
            int mTop = selfHeight / 2 - mProgressBar.getMeasuredHeight() / 2;
            mProgressBar.layout(mLeft, mTop, mLeft + mProgressBar.getMeasuredWidth(), mTop + mProgressBar.getMeasuredHeight());
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int kbWidth = 0;
        // filter button
        if (mViewBtnFilter != null && mViewBtnFilter.getVisibility() == View.VISIBLE) {
            // The button may take up to the full width; the list then gets exactly what remains,
            // so a 720 px bar with a 96 px button leaves 624 px for the list.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
            mViewBtnFilter.measure(widthMeasureSpec, heightMeasureSpec);
            kbWidth = mViewBtnFilter.getMeasuredWidth();
        }
        // LIST with remaining width
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w - kbWidth, MeasureSpec.EXACTLY);
        mScrollList.measure(widthMeasureSpec, heightMeasureSpec);

        // set initial opening position offset
        mSlide.setTranslocation(-getMeasuredHeight(), 0);

        // measure progressBar if shown
        if (mProgressBar.getVisibility() == View.VISIBLE) {
            // Both sides are capped by the bar's height minus twice the padding; a 100 px bar with
            // 8 px padding allows at most 84 px each way.
            int measureSpecW = MeasureSpec.makeMeasureSpec(h - UIProperties.GetPadding() * 2, MeasureSpec.AT_MOST);
            int measureSpecH = MeasureSpec.makeMeasureSpec(h - UIProperties.GetPadding() * 2, MeasureSpec.AT_MOST);
            mProgressBar.measure(measureSpecW, measureSpecH);
        }
        // The bar always takes the full size of both specs, whatever their mode.
        setMeasuredDimension(w, h);
    }

    @Override
    public void setIsChangeVisibility(boolean changeVisibility) {
        mSlide.setChangeVisibility(changeVisibility);
    }

    @Override
    public boolean isClosing() {
        return mSlide.isClosing();
    }

    @Override
    public boolean isOpening() {
        return mSlide.isOpening();
    }


    @Override
    public Adapter getAdapter() {
        return mScrollList.getAdapter();
    }

    @Override
    public void setAdapter(final BaseAdapter adapter) {
        // The adapter is set on a later turn of the message queue, so getAdapter called right
        // after this still returns the previous adapter.
        post(new Runnable() {
            @Override
            public void run() {
                mScrollList.setAdapter(adapter);
            }
        });
    }


    @Override
    public MCSHPressed getPressedHandler() {
        return mScrollList.getPressedHandler();
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public boolean isInitializing() {
        return mIsInitializing;
    }

    @Override
    public void setToInitializing() {
        // The flags change at once, while the progress bar and button change only when the posted
        // runnable runs.
        mIsInitializing = true;
        mIsInitialized = false;
        post(new Runnable() {
            @Override
            public void run() {
                // The button is disabled only if the progress bar was not already visible; when it
                // already shows, the runnable changes nothing.
                if (mProgressBar.getVisibility() != View.VISIBLE) {
                    mProgressBar.setVisibility(VISIBLE);
                    if (mBtnFilter != null) {
                        mBtnFilter.setEnabled(false);
                        mViewBtnFilter.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public void setToInitialized() {
        // Repeated calls are ignored once initialized, so no second runnable is posted.
        if (mIsInitialized) {
            return;
        }

        mIsInitialized = true;
        mIsInitializing = false;
        post(new Runnable() {
            @Override
            public void run() {
                // Mirrors setToInitializing: the button is enabled again only if the progress bar
                // was still showing.
                if (mProgressBar.getVisibility() != View.GONE) {
                    mProgressBar.setVisibility(View.GONE);
                    if (mBtnFilter != null) {
                        mBtnFilter.setEnabled(true);
                        mViewBtnFilter.setEnabled(true);
                    }
                }
            }
        });
    }

    public void setReinitAfterOrientationChangedEdnabled(boolean reinitAfterOrientationChangeEnabled) {
        mReinitAfterOrientationChangeEnabled = reinitAfterOrientationChangeEnabled;
    }

    @Override
    public void notifyOrientationChanged() {
        // Clearing both flags makes isInitialized and isInitializing report false, as for a bar
        // that was never loaded.
        if (mReinitAfterOrientationChangeEnabled) {
            mIsInitialized = false;
            mIsInitializing = false;
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Class<? extends ViewBarTools.ToolType> getBarType() {
        return mBarType;
    }

    @Override
    public int getTitleResId() {
        return mTitleResId;
    }

    public void setTitleResId(int titleResId) {
        mTitleResId = titleResId;
    }

    /**
     * shows/hides scrollList + progressbar
     */
    public void setLoading(boolean isLoading) {
        // The list is made INVISIBLE rather than GONE, so it keeps its measured space under the
        // progress bar. The loading flags and the enabled state of the filter button's frame are
        // left unchanged.
        if (isLoading) {
            mProgressBar.setVisibility(View.VISIBLE);
            mScrollList.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mScrollList.setVisibility(View.VISIBLE);
        }

        if(mBtnFilter != null) {
            mBtnFilter.setEnabled(!isLoading);
        }
    }
}
