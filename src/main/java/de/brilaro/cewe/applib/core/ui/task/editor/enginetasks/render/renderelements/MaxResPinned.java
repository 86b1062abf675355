package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The longest side, in pixels, a pinned bitmap may have.
 */
public final class MaxResPinned {
    private final int mPixels;

    public MaxResPinned(int pixels) {
        mPixels = pixels;
    }

    public int get() {
        return mPixels;
    }
}
