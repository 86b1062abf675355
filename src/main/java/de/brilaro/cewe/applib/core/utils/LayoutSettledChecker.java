package de.brilaro.cewe.applib.core.utils;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells whether the layout of a view has settled: once no layout pass happened for
 * {@link #SETTLE_MILLIS} while the view is attached. The owning view forwards its attach and detach.
 */
public class LayoutSettledChecker {
    public static final long SETTLE_MILLIS = 300;

    private final View mView;
    private boolean    mSettled;
    private final Runnable mSettle = () -> setSettled(true);
    private final ViewTreeObserver.OnGlobalLayoutListener mListener = this::onLayout;

    public LayoutSettledChecker(View view) {
        mView = view;
    }

    public void onAttachedToWindow() {
        mView.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
        onLayout();
    }

    public void onDetachedFromWindow() {
        mView.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
        mView.removeCallbacks(mSettle);
        setSettled(false);
    }

    public boolean isSettled() {
        return mSettled;
    }

    private void onLayout() {
        setSettled(false);
        mView.removeCallbacks(mSettle);
        mView.postDelayed(mSettle, SETTLE_MILLIS);
    }

    private void setSettled(boolean settled) {
        if (mSettled != settled) {
            mSettled = settled;
            onLayoutStateChanged(settled);
        }
    }

    /**
     * Called on every change between settled and not settled.
     */
    protected void onLayoutStateChanged(boolean settled) {
    }
}
