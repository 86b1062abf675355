package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * A view scale at which an element's pinned (prepared) bitmap is rendered.
 */
public final class ResScalePinned {
    private final float mScale;

    public ResScalePinned(float scale) {
        mScale = scale;
    }

    public float get() {
        return mScale;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResScalePinned && (((ResScalePinned) o).mScale == mScale);
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(mScale);
    }
}
