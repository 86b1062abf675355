package de.brilaro.cewe.applib.core.utils;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells whether a view is on the screen: checked {@link #INTERVAL_MS} after the view is attached
 * and has content (a view group that its owner fills in the background is judged once it holds
 * children), then every {@link #INTERVAL_MS} while
 * {@link #runVisibilityCheck()} asks for it; each change (and the first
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
        mHandler.postDelayed(mCheck, INTERVAL_MS);
    }

    public void onDetachedFromWindow() {
        mAttached = false;
        mHandler.removeCallbacks(mCheck);
    }

    private void check() {
        if (!mAttached) {
            return;
        }
        if (mView instanceof ViewGroup && ((ViewGroup) mView).getChildCount() == 0) {
            mHandler.postDelayed(mCheck, INTERVAL_MS);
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
