package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * A view scale at which an element is rendered in high resolution.
 */
public final class ResScaleHighRes {
    private final float mScale;

    public ResScaleHighRes(float scale) {
        mScale = scale;
    }

    public float get() {
        return mScale;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResScaleHighRes && (((ResScaleHighRes) o).mScale == mScale);
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(mScale);
    }
}
