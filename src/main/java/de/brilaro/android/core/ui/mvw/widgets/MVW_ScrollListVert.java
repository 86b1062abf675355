/*
 * Lays out adapter items in one vertically scrolling column, with the layout mode and isVertical
 * both set to vertical so every touch check uses y.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.MLBasic;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * A vertically scrolling list.
 */
public class MVW_ScrollListVert<A extends Adapter> extends MVW_BasicScrollList<A> {
    public MVW_ScrollListVert(Context context) {
        super(context, LAYOUTMODE_VERTICAL);
    }

    @Override
    protected MLBasic<?> createLayout(ModularViewGroup modview) {
        return new MLListVert(modview);
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        ((MLListVert) getLayout()).setPaddingInner(padding);
        getModview().requestLayout();
    }

    @Override
    protected boolean isVertical() {
        return true;
    }
}
