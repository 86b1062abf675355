package de.brilaro.android.core.ui.dnd;

/**
 * Hears a drag that started at a source; override the steps of interest.
 */
public class DragSourceAdapter {
    public void dragStart(DnDEvent event) {
    }

    public void onDrag(DnDEvent event) {
    }

    public void dragDropEnd(DnDEvent event) {
    }
}
