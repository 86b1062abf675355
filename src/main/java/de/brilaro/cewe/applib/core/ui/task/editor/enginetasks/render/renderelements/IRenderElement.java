package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import std.concurrent.TransferableLock;

/**
 * One area as the render engine draws it. The engine prepares an element off the draw thread
 * (a bitmap at the current view scale), draws it every frame, and asks for a high resolution
 * rendering when the view is zoomed in beyond the prepared resolution.
 */
public interface IRenderElement {

    enum RenderMode {
        /**
         * Drawn small, e.g. into a page preview.
         */
        PREVIEW,
        /**
         * Drawn clipped to the area.
         */
        RENDER_CLIPPED,
        /**
         * Drawn translucent beyond the area bounds, e.g. while its content is moved.
         */
        RENDER_AS_OVERLAY
    }

    enum DrawOnTopMode {MODE_NONE, MODE_DRAW}

    String getId();

    boolean isEmpty();

    /**
     * @return true if the element could not be drawn completely (placeholder, animation running)
     */
    boolean render(ICanvas canvas, float scale, RenderMode mode) throws Exception;

    void renderPreview(ICanvas canvas, float width, float height, boolean fitInsideArea);

    float getPreviewAspectRatio();

    void addClipRect(ICanvas canvas, IRegion.Op op);

    // preparation

    boolean isPrepareNeeded(float scale);

    void prepare(float scale, boolean useCache) throws Exception;

    boolean isPreparing();

    /**
     * Interrupts a running preparation.
     *
     * @return true while a preparation still runs
     */
    boolean cancelPreparation();

    void lockPreparation();

    boolean tryLockPreparation();

    void unlockPreparation();

    TransferableLock getPreparationMetaLock();

    boolean isBufferInvalidateNeeded();

    void invalidateBuffer(float scale);

    boolean isHighResNeeded(float scale);

    void renderHighRes(float scale) throws Exception;

    void setForceHighRes(boolean forceHighRes);

    /**
     * Drops the high resolution rendering; it is made again when needed.
     */
    void clearHighRes();

    /**
     * The orientation the project is shown in.
     */
    void setProjectOrientation(de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation orientation);

    // state

    boolean isError();

    Throwable getError();

    void setToError();

    void destroy();

    boolean isDestroyed();

    boolean isDestroyingOrDestroyed();

    void setVisible(boolean visible);

    void setRenderOrder(int order);

    int getRenderOrder();

    void setDrawingOnTop(DrawOnTopMode mode);

    void updateEntangledAreas();

    // placeholders and borders

    void setForceDrawLoadingPlaceholder(boolean force);

    boolean isForceDrawLoadingPlaceholder();

    void setForceDrawEmptyPlaceholder(boolean force);

    void setDrawEmptyPlaceholders(boolean draw);

    void setDrawEmptyBorders(boolean draw);

    void setBorderSettingsPreview(BorderSettings borderSettings);

    void setExpensiveEffectsEnabled(boolean enabled);

    boolean getExpensiveEffectsEnabled();

    // animations

    void setAnimationsEnabled(boolean enabled);

    void resetAnimations();

    void setSwapRenderElement(ISwapElement swapElement);

    ISwapElement getSwapRenderElement();

    void clearSwapRenderElement();

    void enableCreateAnim();

    void enableDestroyAnim();

    void disableContentSetAnim();

    void disableContentRemAnim();
}
