package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;

/**
 * A state handler that only resets views (in {@link #restoreState}) and ignores touches.
 */
public abstract class DefaultStateSetter implements ModularChildrenStateHandler {
    @Override
    public boolean isAllowedToClearAllStates() {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
