package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;
import android.view.View;

/**
 * Where drags end.
 */
public interface DropTarget {
    View getView();

    boolean canImport();

    ImportHandler getImportHandler();

    /**
     * @return true if the (screen) point of the event lies over this target
     */
    boolean movedOver(MotionEvent motion);
}
