package de.brilaro.android.core.ui;

import android.graphics.Rect;
import android.view.View;

/**
 * Measuring helpers for views.
 */
public final class UtilsView {
    private UtilsView() {
    }

    /**
     * @return the height spec limited to the part of the window the soft keyboard leaves free
     */
    public static int getHeightMeasureSpecAboveKeyboard(View view, int heightMeasureSpec) {
        Rect visible = new Rect();
        view.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int free = visible.bottom - Math.max(location[1], visible.top);
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        if (free <= 0 || (mode != View.MeasureSpec.UNSPECIFIED && free >= size)) {
            return heightMeasureSpec;
        }
        return View.MeasureSpec.makeMeasureSpec(free, mode == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.AT_MOST : mode);
    }
}
