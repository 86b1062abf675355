package de.brilaro.android.core.math;

import android.graphics.Rect;

/**
 * Geometry with android's rectangles.
 */
public final class UtilMathAndroid {
    private UtilMathAndroid() {
    }

    /**
     * Sets the largest part of a source of the given size that has the aspect ratio of the
     * destination and lies in the source's middle: drawn into the destination it fills it
     * completely ("center crop").
     */
    public static void fitOutsideCenter(int srcWidth, int srcHeight, float dstWidth, float dstHeight, Rect outSrc) {
        if (dstWidth <= 0 || dstHeight <= 0 || srcWidth <= 0 || srcHeight <= 0) {
            outSrc.set(0, 0, Math.max(0, srcWidth), Math.max(0, srcHeight));
            return;
        }
        float dstAspect = dstWidth / dstHeight;
        float srcAspect = srcWidth / (float) srcHeight;
        if (srcAspect > dstAspect) {
            int w = Math.round(srcHeight * dstAspect);
            int left = (srcWidth - w) / 2;
            outSrc.set(left, 0, left + w, srcHeight);
        } else {
            int h = Math.round(srcWidth / dstAspect);
            int top = (srcHeight - h) / 2;
            outSrc.set(0, top, srcWidth, top + h);
        }
    }
}
