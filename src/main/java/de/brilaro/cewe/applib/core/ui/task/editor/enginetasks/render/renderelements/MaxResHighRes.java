package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The longest side, in pixels, a high resolution buffer may have.
 */
public final class MaxResHighRes {
    private final int mPixels;

    public MaxResHighRes(int pixels) {
        mPixels = pixels;
    }

    public int get() {
        return mPixels;
    }
}
