/*
 * A horizontal row of two FrameLayout slots that split the width equally; setLeftSide and
 * setRightSide each replace the tile a slot held with a new one.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A row of the start screen that holds two tiles side by side, each half of the width.
 */
public class StartscreenTilesRow extends LinearLayout {
    private final FrameLayout mLeft;
    private final FrameLayout mRight;

    public StartscreenTilesRow(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        mLeft = new FrameLayout(context);
        mRight = new FrameLayout(context);
        // Width 0 with weight 1 in each slot makes the LinearLayout divide the row's width between
        // them, so each gets half whatever its content.
        addView(mLeft, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mRight, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setLeftSide(View tile, ViewGroup.LayoutParams lp) {
        setSide(mLeft, tile, lp);
    }

    public void setRightSide(View tile, ViewGroup.LayoutParams lp) {
        setSide(mRight, tile, lp);
    }

    private static void setSide(FrameLayout side, View tile, ViewGroup.LayoutParams lp) {
        // Clearing first keeps at most one tile per slot; a null lp falls back to the slot's full
        // width and the tile's own height.
        side.removeAllViews();
        side.addView(tile, lp == null ? new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : lp);
    }
}
