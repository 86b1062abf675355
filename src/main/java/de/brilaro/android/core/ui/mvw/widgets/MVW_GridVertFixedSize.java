/*
 * Lays out adapter items as a vertically scrolling grid. createLayout starts it with square cells
 * of one dip-scaled size. Each setter hands its values to that grid layout through grid(), then
 * asks the modular view group to lay out again.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modlay.MLBasic;
import de.brilaro.android.core.ui.mvw.modlay.MLGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * A vertically scrolling grid of cells of one size.
 */
public class MVW_GridVertFixedSize<A extends Adapter> extends MVW_BasicScrollList<A> {
    public MVW_GridVertFixedSize(Context context) {
        // The scroll base gets LAYOUTMODE_VERTICAL, and isVertical below returns true to match, so
        // scrolling and the touch slop check in the base class both work along the y axis.
        super(context, LAYOUTMODE_VERTICAL);
    }

    @Override
    protected MLBasic<?> createLayout(ModularViewGroup modview) {
        int cell = UIProperties.dipToPix(120f, 100f, 90f);
        // The same value is passed as width and height, so cells start square until one of the
        // setDesired calls changes them.
        return new MLGridVertFixedSize(modview, cell, cell);
    }

    private MLGridVertFixedSize grid() {
        return (MLGridVertFixedSize) getLayout();
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        grid().setPaddingInner(padding);
        getModview().requestLayout();
    }

    public void setDesiredSize(int columnWidth, int rowHeight) {
        grid().setDesiredSize(columnWidth, rowHeight);
        getModview().requestLayout();
    }

    public void setDesiredSizeAndColumnCount(int columnWidth, int rowHeight, int columnsCount) {
        grid().setDesiredSizeAndColumnCount(columnWidth, rowHeight, columnsCount);
        getModview().requestLayout();
    }

    public void setDesiredColumnWidthAndAspectRatio(int columnWidth, float aspectRatio) {
        grid().setDesiredColumnWidthAndAspectRatio(columnWidth, aspectRatio);
        getModview().requestLayout();
    }

    public void setDesiredColumnsCountAndAspectRatio(int columnsCount, float aspectRatio) {
        grid().setDesiredColumnsCountAndAspectRatio(columnsCount, aspectRatio);
        getModview().requestLayout();
    }

    @Override
    protected boolean isVertical() {
        return true;
    }
}
