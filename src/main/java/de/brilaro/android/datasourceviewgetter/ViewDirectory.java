/*
 * Builds a folder tile as a vertical layout: a picture that takes the free height, with a one-line
 * name below it. setData shows the folder's name and loads its first representative picture, or
 * clears the picture when there is none. The padding is a base margin plus extra amounts that can
 * be changed later.
 */
package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTRepresentatives;
import std.datasource.abstractions.dao.Id;

/**
 * The tile of a folder: a picture from it and its name.
 */
public class ViewDirectory extends LinearLayout {
    private final ViewImage2 mImage;
    private final TextView mName;
    private int mExtraLeft;
    private int mExtraTop;
    private int mExtraRight;
    private int mExtraBottom;

    public ViewDirectory(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        mImage = new ViewImage2(context);
        mImage.setScaleTypeFitOutside();
        // Height 0 with weight 1 lets the picture take all the height the name leaves.
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mName = new TextView(context);
        mName.setSingleLine();
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setGravity(Gravity.CENTER);
        mName.setTextColor(Color.DKGRAY);
        addView(mName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        applyPadding();
    }

    /**
     * Shows the folder: its name and the first of its representative pictures.
     */
    public void setData(DataSourcePool pool, DTO folder) {
        mName.setText(folder.get(DTDisplayName.class).getOrNull());
        java.util.List<Id> reps = folder.get(DTRepresentatives.class).getOrNull();
        if (reps != null && !reps.isEmpty()) {
            // Only the first representative is shown. An empty or missing list clears the picture,
            // so a reused tile drops the last folder's picture.
            mImage.setImageAsync(pool, reps.get(0));
        } else {
            // The cast picks the Bitmap form of setImage for the null.
            mImage.setImage((android.graphics.Bitmap) null);
        }
    }

    public ViewImage2 getImage() {
        return mImage;
    }

    /**
     * Padding added to the tile's own.
     */
    public void setExtraPadding(int left, int top, int right, int bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
        applyPadding();
    }

    private void applyPadding() {
        int pad = UIProperties.GetMarginMin();
        // Worked out from the base margin each time, so repeated setExtraPadding calls do not add
        // up; e.g. a margin of 4 and an extra top of 6 give a top of 10.
        setPadding(pad + mExtraLeft, pad + mExtraTop, pad + mExtraRight, pad + mExtraBottom);
    }
}
