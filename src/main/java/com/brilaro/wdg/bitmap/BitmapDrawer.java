package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.IBitmap;

import de.brilaro.core.lang.Hashable;

/**
 * Draws a look, such as a frame, around source bitmaps into a destination bitmap. The
 * configuration is hashable, so that results can be cached by it.
 *
 * @param <C> the configuration
 */
public interface BitmapDrawer<C extends Hashable> {
    /**
     * Called before drawing with the size the content will have.
     */
    void onPrepareDraw(int contentWidth, int contentHeight, C cfg, IBitmap... srcs) throws Exception;

    void onDraw(IBitmap dst, C cfg, IBitmap... srcs) throws Exception;
}
