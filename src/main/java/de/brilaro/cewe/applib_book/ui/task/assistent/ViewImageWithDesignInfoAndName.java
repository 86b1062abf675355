/*
 * Adds a single text line for the design's name to the preview with feature icons. The line is
 * centred and sits along the frame's bottom edge. setName changes only that text.
 */
package de.brilaro.cewe.applib_book.ui.task.assistent;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;

/**
 * A design preview with its feature icons and the design's name below the image.
 */
public class ViewImageWithDesignInfoAndName extends ViewImageWithDesignInfo {
    private final TextView mName;

    public ViewImageWithDesignInfoAndName(Context context, IFeatureDescriptionProvider featureDescriptionProvider) {
        super(context, featureDescriptionProvider);
        mName = new TextView(context);
        mName.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        // The name spans the full width, so horizontal centring places it in the middle of the
        // preview. Bottom gravity pins it to the lower edge.
        addView(mName, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
    }

    public void setName(String name) {
        mName.setText(name);
    }
}
