/*
 * Lays out children like a FrameLayout but draws them clipped to a mask drawable, taken from the
 * clipMask attribute or from setClipMask. The mask's bounds are kept at the view's full size when
 * it is set and on each layout. dispatchDraw copies the view's drawable state onto the mask, then
 * hands the children's drawing to UtilDrawable.drawClippedToMask as a callback.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;

public class ClipFrame extends FrameLayout {
    Drawable mClipMask;

    public ClipFrame(@NonNull Context context) {
        this(context, null);
    }

    public ClipFrame(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipFrame(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads clipMask with the given default style attribute; the TypedArray is recycled in
        // finally even if reading fails.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClipFrame, defStyleAttr, 0);
        try {
            mClipMask = a.getDrawable(R.styleable.ClipFrame_clipMask);
        } finally {
            a.recycle();
        }
    }

    public Drawable getClipMask() {
        return mClipMask;
    }

    /**
     * Set before the first layout, the mask gets 0x0 bounds until onLayout runs; there is no
     * invalidate here, so the change shows on the next draw.
     */
    public void setClipMask(Drawable mClipMask) {
        this.mClipMask = mClipMask;
        if (this.mClipMask != null) {
            this.mClipMask.setBounds(new Rect(0, 0, getWidth(), getHeight()));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the mask's bounds at the view size after every layout pass.
        if (mClipMask != null) {
            mClipMask.setBounds(new Rect(0, 0, getWidth(), getHeight()));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mClipMask != null) {
            // Copies the view's drawable state, so a stateful mask such as a selector matches
            // pressed or selected.
            mClipMask.setState(getDrawableState());
        }
        UtilDrawable.drawClippedToMask(getWidth(), getHeight(), mClipMask, canvas, () -> {
            super.dispatchDraw(canvas);
        });
    }
}
