package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Tells whether a view is on the screen: checked when the view is attached and then every
 * {@link #INTERVAL_MS} while {@link #runVisibilityCheck()} asks for it; each change (and the first
 * result) goes to {@link #onVisibilityChanged(boolean)}. The owner forwards its attach and detach.
 */
public abstract class VisibilityChecker {
    public static final long INTERVAL_MS = 250;

    private final View     mView;
    private final Handler  mHandler = new Handler(Looper.getMainLooper());
    private final Rect     mRect    = new Rect();
    private final Runnable mCheck   = this::check;
    private Boolean        mVisible;
    private boolean        mAttached;

    public VisibilityChecker(View view) {
        mView = view;
    }

    public void onAttachedToWindow() {
        mAttached = true;
        mHandler.removeCallbacks(mCheck);
        mHandler.post(mCheck);
    }

    public void onDetachedFromWindow() {
        mAttached = false;
        mHandler.removeCallbacks(mCheck);
    }

    private void check() {
        if (!mAttached) {
            return;
        }
        boolean visible = mView.isShown() && mView.getGlobalVisibleRect(mRect);
        if (mVisible == null || visible != mVisible) {
            mVisible = visible;
            onVisibilityChanged(visible);
        }
        if (runVisibilityCheck()) {
            mHandler.postDelayed(mCheck, INTERVAL_MS);
        }
    }

    /**
     * @return true to check again after the interval
     */
    protected abstract boolean runVisibilityCheck();

    protected abstract void onVisibilityChanged(boolean visible);
}
