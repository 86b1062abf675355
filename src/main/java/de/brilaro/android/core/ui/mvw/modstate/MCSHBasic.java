package de.brilaro.android.core.ui.mvw.modstate;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;

/**
 * Base of the state handlers that belong to one {@link ModularViewGroup}.
 */
public abstract class MCSHBasic implements ModularChildrenStateHandler {
    protected final ModularViewGroup mMVG;
    protected final ViewGroup mVG;

    protected MCSHBasic(ModularViewGroup mvg) {
        mMVG = mvg;
        mVG = mvg.getViewGroup();
    }

    /**
     * @return the topmost visible child under the point (in coordinates of the view group), or null
     */
    protected View getFirstChildHit(int x, int y) {
        return mMVG.getFirstChildHit(x, y);
    }

    /**
     * @return true if {@link #getLastPressedView()} tells the last pressed child
     */
    public abstract boolean canTellLastPressedView();

    public View getLastPressedView() {
        return null;
    }

    @Override
    public void destroy() {
    }
}
