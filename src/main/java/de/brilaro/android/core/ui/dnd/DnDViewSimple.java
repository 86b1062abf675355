/*
 * Draws a bitmap snapshot of a DnDAbleView, taken in setDnDAble, and sizes itself to that snapshot
 * plus padding; switchState animates opacity between dragging and over-target and scales the view
 * down to nothing for every other state.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Shows a copy of the dragged view, drawn once when the drag starts; it fades while over a
 * target and shrinks away when the drag ends.
 */
public class DnDViewSimple extends DnDView {
    private Bitmap mCache;
    private int mWidth;
    private int mHeight;

    public DnDViewSimple(Context context, DnDAbleView ableView) {
        super(context);
        setWillNotDraw(false);
        setDnDAble(ableView);
    }

    /**
     * Takes a new picture of the dragged view.
     */
    public void setDnDAble(DnDAbleView ableView) {
        int w = ableView.getDnDWidth();
        int h = ableView.getDnDHeight();
        // An empty size leaves the earlier snapshot and size unchanged.
        if (w < 1 || h < 1) {
            return;
        }
        // The bitmap is reallocated only when it is too small, so it may be larger than w x h;
        // eraseColor clears what is left of an earlier, larger picture.
        if (mCache == null || mCache.getWidth() < w || mCache.getHeight() < h) {
            mCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        mCache.eraseColor(0);
        ableView.drawDnD(new Canvas(mCache));
        // Layout is requested only when the size changed; a new picture of the same size needs
        // just a redraw.
        if (mWidth != w || mHeight != h) {
            mWidth = w;
            mHeight = h;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth + getPaddingLeft() + getPaddingRight(), mHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCache != null) {
            canvas.drawBitmap(mCache, getPaddingLeft(), getPaddingTop(), null);
        }
    }

    @Override
    public void switchState(int state, boolean jumpTo) {
        // A repeated state does nothing, so a running animation is not restarted.
        if (mState == state) {
            return;
        }
        mState = state;
        clearAnimation();
        if (jumpTo) {
            return;
        }
        Animation anim;
        if (state == STATE_OVER_TARGET) {
            anim = new AlphaAnimation(1f, 0.6f);
        } else if (state == STATE_DRAGGING) {
            anim = new AlphaAnimation(0.6f, 1f);
        } else {
            anim = new ScaleAnimation(1f, 0f, 1f, 0f, getWidth() / 2f, getHeight() / 2f);
        }
        anim.setDuration(250);
        // fillAfter keeps the final alpha or scale after the 250 ms, for example 0.6 opacity while
        // the view is over a target.
        anim.setFillAfter(true);
        startAnimation(anim);
    }
}
