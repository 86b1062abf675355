package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import std.Destroyable;

/**
 * Keeps a state of the children of a modular view group (pressed, selected, ...) by item, so a
 * recycled view gets the state of the item it shows.
 */
public interface ModularChildrenStateHandler extends Destroyable {
    /**
     * Gives a view, just bound to an item, the state of that item.
     */
    void restoreState(View v);

    boolean isAllowedToClearAllStates();

    void clearAllStates();

    /**
     * @return true if the event was consumed
     */
    boolean onTouchEvent(MotionEvent event);
}
