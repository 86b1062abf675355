package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The place an element's content animates towards while it is swapped with another area (or
 * dragged onto a page dot).
 */
public interface ISwapElement {
    float getSwapLeft();

    float getSwapTop();

    float getSwapWidth();

    float getSwapHeight();

    float getSwapRotation();

    float getSwapAlpha();

    /**
     * The render object of the swap partner, if any.
     */
    Object getSwapHolder();

    boolean isSwapPlaceholderEnabled();

    /**
     * Inner (content) matrix of the swap partner, null if it has none.
     */
    float[] getInnerMatrix();
}
