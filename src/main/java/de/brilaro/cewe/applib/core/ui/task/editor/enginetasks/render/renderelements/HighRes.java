package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;

/**
 * The high resolution buffer of one element and the scale it was rendered at. The buffer is
 * reused while its size stays the same.
 */
public class HighRes {
    private final IGraphics mGraphics;
    private IBitmap mBitmap;
    private ResScaleHighRes mRes;

    public HighRes(IGraphics graphics) {
        mGraphics = graphics;
    }

    /**
     * A cleared buffer of the given size for a rendering at res.
     */
    public synchronized IBitmap createBuffer(int width, int height, ResScaleHighRes res) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (mBitmap != null && !mBitmap.isDestroyed() && mBitmap.getWidth() == width && mBitmap.getHeight() == height) {
            mBitmap.eraseColor(0);
        } else {
            if (mBitmap != null) {
                mBitmap.destroy();
            }
            mBitmap = mGraphics.createBitmap(width, height);
        }
        mRes = null;
        return mBitmap;
    }

    /**
     * Marks the buffer as completely rendered at res.
     */
    synchronized void setRendered(ResScaleHighRes res) {
        mRes = res;
    }

    synchronized IBitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The scale of the finished rendering, null while none is finished.
     */
    synchronized ResScaleHighRes getRes() {
        return mRes;
    }

    synchronized void invalidate() {
        mRes = null;
    }

    synchronized void destroy() {
        if (mBitmap != null) {
            mBitmap.destroy();
            mBitmap = null;
        }
        mRes = null;
    }
}
