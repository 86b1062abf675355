/*
 * Lays out adapter items in one horizontally scrolling row, built on a horizontal list layout,
 * with touch scrolling and the slop check along x.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.MLBasic;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * A horizontally scrolling list.
 */
public class MVW_ScrollListHorz<A extends Adapter> extends MVW_BasicScrollList<A> {
    public MVW_ScrollListHorz(Context context) {
        super(context, LAYOUTMODE_HORIZONTAL);
    }

    @Override
    protected MLBasic<?> createLayout(ModularViewGroup modview) {
        return new MLListHorz(modview);
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        ((MLListHorz) getLayout()).setPaddingInner(padding);
        getModview().requestLayout();
    }

    @Override
    protected boolean isVertical() {
        return false;
    }
}
