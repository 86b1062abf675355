package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.MLBasic;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * A vertical list whose children keep the size their items ask for (pictures in their own
 * aspect ratio), filling the width.
 */
public class MVW_ExperienceVert<A extends Adapter> extends MVW_ScrollListVert<A> {
    public MVW_ExperienceVert(Context context) {
        super(context);
    }

    @Override
    protected MLBasic<?> createLayout(ModularViewGroup modview) {
        MLListVert layout = new MLListVert(modview);
        layout.setGravity(android.view.Gravity.FILL_HORIZONTAL);
        return layout;
    }
}
