package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;

/**
 * A view that can be dragged: it draws its drag shadow itself.
 */
public interface DnDAbleView {
    void drawDnD(Canvas canvas);

    int getDnDWidth();

    int getDnDHeight();

    boolean isDragable();

    /**
     * @param visible false while the view is being dragged away, so only the shadow shows
     */
    void setDraggingVisible(boolean visible);
}
