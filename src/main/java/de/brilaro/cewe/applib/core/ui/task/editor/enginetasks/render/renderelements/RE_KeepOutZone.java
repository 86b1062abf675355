/*
 * Draws an area that must stay free of content as a translucent red rectangle with diagonal
 * hatching and an outline, at the area's own position, rotation and size. Only render, the id,
 * visibility, render order and the destroyed flag have behaviour. The preparation, high-res,
 * buffer, placeholder and animation members return fixed answers or do nothing, since there is no
 * content to load.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import std.concurrent.TransferableLock;

/**
 * Shows a keep-out zone (where the product leaves no room for content, e.g. a hanger hole):
 * a translucent, hatched rectangle. It has no content, so it needs no preparation.
 */
public class RE_KeepOutZone implements IRenderElement {
    /**
     * Gap between hatch lines before scaling; render divides it by the scale, so at scale 2 the
     * step is 6 area units.
     */
    private static final float HATCH_DISTANCE_PX = 12f;

    private final IGraphics mGraphics;
    private final Area mArea;
    /**
     * A real lock is kept although nothing is ever prepared, so callers that lock the preparation
     * meta lock get an object rather than null.
     */
    private final TransferableLock mMetaLock = new TransferableLock();
    /**
     * Volatile so that a flag written on one thread is seen by render running on another.
     */
    private volatile boolean mVisible = true;
    private volatile boolean mDestroyed;
    private volatile int mRenderOrder;

    public RE_KeepOutZone(IGraphics graphics, Area area) {
        mGraphics = graphics;
        mArea = area;
    }

    @Override
    public String getId() {
        return mArea.getId();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean render(ICanvas canvas, float scale, RenderMode mode) {
        if (!mVisible || mDestroyed) {
            return false;
        }
        float w = mArea.getWidth();
        float h = mArea.getHeight();
        IPaint fill = mGraphics.createPaint();
        fill.setColor(0x40d32f2f);
        IPaint line = mGraphics.createPaint();
        line.setAntiAlias(true);
        line.setStyle(IPaint.Style.STROKE);
        line.setColor(0xa0d32f2f);
        // Divided by the scale like the hatch gap; at scale 2 the stroke is 0.5 area units wide.
        line.setStrokeWidth(1 / scale);
        // The transforms and clip below are undone by the restore in finally, even if a draw call
        // throws, so later drawing on this canvas is not shifted, rotated or clipped.
        canvas.save();
        try {
            canvas.translate(mArea.getLeft(), mArea.getTop());
            // After the origin moves to the area's top-left corner, this turns about the area's
            // centre, so the drawing below uses local coordinates from (0, 0) to (w, h).
            canvas.rotate(mArea.getRotation(), w / 2f, h / 2f);
            // Cuts off the parts of the diagonal lines that run past the rectangle.
            canvas.clipRect(0, 0, w, h);
            canvas.drawRect(0, 0, w, h, fill);
            float step = HATCH_DISTANCE_PX / scale;
            // Each line runs from (d, 0) down-left to (d - h, h). d runs up to w + h, so lines
            // that start right of the rectangle still cover its lower right corner. For w = 100, h
            // = 50 and step 12, d takes the values 0, 12, … 144, which gives thirteen lines.
            for (float d = 0; d < w + h; d += step) {
                canvas.drawLine(d, 0, d - h, h, line);
            }
            // Drawn after the hatching so the outline lies on top.
            canvas.drawRect(0, 0, w, h, line);
        } finally {
            canvas.restore();
        }
        return false;
    }

    @Override
    public void renderPreview(ICanvas canvas, float width, float height, boolean fitInsideArea) {
    }

    @Override
    public float getPreviewAspectRatio() {
        // A zero height would divide by zero, so the ratio falls back to 1; a 200 by 100 area
        // gives 2.
        return mArea.getHeight() == 0 ? 1 : mArea.getWidth() / mArea.getHeight();
    }

    @Override
    public void addClipRect(ICanvas canvas, IRegion.Op op) {
    }

    @Override
    public boolean isPrepareNeeded(float scale) {
        return false;
    }

    @Override
    public void prepare(float scale, boolean useCache) {
    }

    @Override
    public boolean isPreparing() {
        return false;
    }

    @Override
    public boolean cancelPreparation() {
        return false;
    }

    @Override
    public void lockPreparation() {
    }

    @Override
    public boolean tryLockPreparation() {
        return true;
    }

    @Override
    public void unlockPreparation() {
    }

    @Override
    public TransferableLock getPreparationMetaLock() {
        return mMetaLock;
    }

    @Override
    public boolean isBufferInvalidateNeeded() {
        return false;
    }

    @Override
    public void invalidateBuffer(float scale) {
    }

    @Override
    public boolean isHighResNeeded(float scale) {
        return false;
    }

    @Override
    public void renderHighRes(float scale) {
    }

    @Override
    public void setForceHighRes(boolean forceHighRes) {
    }

    @Override
    public void clearHighRes() {
    }

    @Override
    public void setProjectOrientation(de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation orientation) {
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public Throwable getError() {
        return null;
    }

    @Override
    public void setToError() {
    }

    @Override
    public void destroy() {
        mDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public boolean isDestroyingOrDestroyed() {
        // Destroying takes effect at once, so there is no in-between state and both queries read
        // the same flag.
        return mDestroyed;
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    @Override
    public void setRenderOrder(int order) {
        mRenderOrder = order;
    }

    @Override
    public int getRenderOrder() {
        return mRenderOrder;
    }

    @Override
    public void setDrawingOnTop(DrawOnTopMode mode) {
    }

    @Override
    public void updateEntangledAreas() {
    }

    @Override
    public void setForceDrawLoadingPlaceholder(boolean force) {
    }

    @Override
    public boolean isForceDrawLoadingPlaceholder() {
        return false;
    }

    @Override
    public void setForceDrawEmptyPlaceholder(boolean force) {
    }

    @Override
    public void setDrawEmptyPlaceholders(boolean draw) {
    }

    @Override
    public void setDrawEmptyBorders(boolean draw) {
    }

    @Override
    public void setBorderSettingsPreview(BorderSettings borderSettings) {
    }

    @Override
    public void setExpensiveEffectsEnabled(boolean enabled) {
    }

    @Override
    public boolean getExpensiveEffectsEnabled() {
        return false;
    }

    @Override
    public void setAnimationsEnabled(boolean enabled) {
    }

    @Override
    public void resetAnimations() {
    }

    @Override
    public void setSwapRenderElement(ISwapElement swapElement) {
    }

    @Override
    public ISwapElement getSwapRenderElement() {
        return null;
    }

    @Override
    public void clearSwapRenderElement() {
    }

    @Override
    public void enableCreateAnim() {
    }

    @Override
    public void enableDestroyAnim() {
    }

    @Override
    public void disableContentSetAnim() {
    }

    @Override
    public void disableContentRemAnim() {
    }
}
