package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.ArrayList;
import java.util.List;

import std.datasource.abstractions.dao.Id;

/**
 * Base of the adapters of the background bar: a list of backgrounds shown as fixed-size tiles
 * framed by a thin border.
 */
public abstract class AbsAdapterBackgrounds extends BaseAdapter {

    /**
     * One entry of the background bar.
     */
    public interface IBackground {
        /**
         * The background image (for a plain colour an image of the colour).
         */
        Id getUri();

        /**
         * True if it is meant for all pages.
         */
        boolean isForAllPages();
    }

    protected final UIController mController;
    protected final Context mContext;
    protected final CWMResources mCWMResources;
    protected final float mFrameThickness;
    protected final int mFrameColor;
    protected List<IBackground> mBackgrounds = new ArrayList<>();
    protected int mBackgroundHeight;
    protected float mPageAspectRatio = 1f;
    private boolean mOrientationSwapped;
    protected final Bitmap mBitmapLoading;
    protected final Bitmap mBitmapError;

    public AbsAdapterBackgrounds(UIController controller, float frameThickness, int frameColor) {
        mController = controller;
        mContext = controller.getContext();
        mCWMResources = controller.getCEWE().getModule(CWMResources.class);
        mFrameThickness = frameThickness;
        mFrameColor = frameColor;
        mBackgroundHeight = UIProperties.dipToPix(64f);
        mBitmapLoading = solid(Color.LTGRAY);
        mBitmapError = solid(Color.GRAY);
    }

    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Width of a tile; square unless a subclass knows the page ratio.
     */
    protected int getViewWidth() {
        return Math.round(mBackgroundHeight * mPageAspectRatio);
    }

    /**
     * Tiles take the width/height ratio of the page.
     */
    public void setPageAspectRatio(float ratio) {
        if (ratio > 0 && ratio != mPageAspectRatio) {
            mPageAspectRatio = ratio;
            notifyDataSetChanged();
        }
    }

    /**
     * Tiles are shown in the orientation of the project (width and height swapped when rotated
     * by 90 degrees).
     */
    public void setBackgroundOrientation(de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation orientation) {
        boolean swapped = de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation);
        if (swapped != mOrientationSwapped) {
            mOrientationSwapped = swapped;
            mPageAspectRatio = 1f / mPageAspectRatio;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mBackgrounds.size();
    }

    @Override
    public IBackground getItem(int position) {
        return mBackgrounds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
