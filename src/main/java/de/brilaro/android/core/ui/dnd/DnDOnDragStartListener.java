package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 * Hears that a view wants a drag to start now.
 */
public interface DnDOnDragStartListener {
    void startAsDrag(MotionEvent event);
}
