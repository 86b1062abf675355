/*
 * Keeps one ConstantState per drawable resource id in a static map and builds a new drawable from
 * it on each call. The loaded resource is shared, while each caller gets its own drawable object
 * to change.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * Loads each drawable resource once and hands out copies that share its bitmap.
 */
public final class StaticResourceCache {
    private static final SparseArray<Drawable.ConstantState> sStates = new SparseArray<>();

    private StaticResourceCache() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        Drawable.ConstantState state;
        synchronized (sStates) {
            state = sStates.get(resId);
        }
        if (state == null) {
            Drawable d = context.getResources().getDrawable(resId, context.getTheme());
            state = d.getConstantState();
            if (state == null) {
                // A drawable without a constant state cannot be shared, so it is returned as
                // loaded and loaded again on the next call.
                return d;
            }
            synchronized (sStates) {
                sStates.put(resId, state);
            }
        }
        return state.newDrawable(context.getResources());
    }
}
