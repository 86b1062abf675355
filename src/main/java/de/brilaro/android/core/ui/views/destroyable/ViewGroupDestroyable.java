package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import std.Destroyable;

/**
 * A view group that frees its children when destroyed: every child that is
 * {@link Destroyable} is destroyed, then all children are removed.
 */
public abstract class ViewGroupDestroyable extends ViewGroup implements Destroyable {
    public ViewGroupDestroyable(Context context) {
        super(context);
    }

    public ViewGroupDestroyable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroupDestroyable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof Destroyable) {
                ((Destroyable) child).destroy();
            }
        }
        removeAllViews();
    }
}
