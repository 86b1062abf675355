package de.brilaro.android.core.ui.mvw.modlay;

import de.brilaro.android.core.ui.mvw.views.ModularLayoutParams;

/**
 * Layout parameters of the list and grid layouts.
 */
public class MLListLayoutParams extends ModularLayoutParams {
    /**
     * true once the child was added to the view group (a recycled child is then attached again)
     */
    public boolean viewAdded;

    public MLListLayoutParams(int width, int height) {
        super(width, height);
    }

    public MLListLayoutParams(int width, int height, int viewType) {
        super(width, height, viewType);
    }
}
