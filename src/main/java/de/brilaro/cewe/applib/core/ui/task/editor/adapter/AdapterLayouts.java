/*
 * Holds the layout templates of the layout bar and renders each one as a ViewLayout. Each tile is
 * sized from a 64 dp height and the current aspect ratio and gets the project orientation. Setting
 * the templates, the ratio or the orientation notifies the list so the tiles are rebuilt, and
 * getView reuses a recycled ViewLayout.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.ViewLayout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout bar: one sketch per layout, with photo and text areas drawn from the two area
 * bitmaps, in the page's aspect ratio and orientation.
 */
public class AdapterLayouts extends BaseAdapter {
    private final Context mContext;
    private final Bitmap mBmpAreaImage;
    private final Bitmap mBmpAreaText;
    private float mAspectRatio;
    private UtilWDYPPM.Orientation mOrientation = UtilWDYPPM.Orientation.DEFAULT;
    private List<Template> mTemplates;

    public AdapterLayouts(Context context, Bitmap bmpAreaImage, Bitmap bmpAreaText, float itemAspectRatio) {
        mContext = context;
        mBmpAreaImage = bmpAreaImage;
        mBmpAreaText = bmpAreaText;
        // A non-positive ratio falls back to square tiles.
        mAspectRatio = itemAspectRatio <= 0 ? 1 : itemAspectRatio;
    }

    public List<Template> getTemplates() {
        return mTemplates;
    }

    public void setTemplates(List<Template> templates) {
        // Copied, so later changes to the caller's list do not reach the bar; null leaves the bar
        // empty.
        mTemplates = templates == null ? null : new ArrayList<>(templates);
        notifyDataSetChanged();
    }

    public void setPageAspectRatio(float ratio) {
        // A non-positive ratio is ignored, and the previous ratio is kept.
        if (ratio > 0) {
            mAspectRatio = ratio;
            notifyDataSetChanged();
        }
    }

    public void setProjectOrientation(UtilWDYPPM.Orientation orientation) {
        mOrientation = orientation;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTemplates == null ? 0 : mTemplates.size();
    }

    @Override
    public Template getItem(int position) {
        // Valid only while templates are set; with none, getCount reports 0.
        return mTemplates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewLayout view = convertView instanceof ViewLayout ? (ViewLayout) convertView
                : new ViewLayout(mContext, mBmpAreaImage, mBmpAreaText);
        int height = UIProperties.dipToPix(64f);
        // Width follows the ratio: a 64 dp height of 128 px and a ratio of 1.5 give 192 px.
        view.setSize(Math.round(height * mAspectRatio), height);
        view.setPrjOrientation(mOrientation);
        view.setModel(mTemplates.get(position));
        return view;
    }
}
