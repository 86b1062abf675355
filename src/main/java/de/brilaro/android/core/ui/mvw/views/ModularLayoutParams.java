package de.brilaro.android.core.ui.mvw.views;

import android.view.ViewGroup;

/**
 * Layout parameters of a child of a {@link ModularViewGroup}: its adapter view type and the
 * adapter position it shows.
 */
public class ModularLayoutParams extends ViewGroup.MarginLayoutParams {
    public int viewType;
    public int position = -1;

    public ModularLayoutParams(int width, int height) {
        super(width, height);
    }

    public ModularLayoutParams(int width, int height, int viewType) {
        super(width, height);
        this.viewType = viewType;
    }
}
