package com.brilaro.wdg.skia;

import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;

/**
 * Maps colors through a 4x5 matrix: each of R', G', B', A' is a weighted sum of R, G, B, A (0..255,
 * not premultiplied) plus an offset, clamped to 0..255.
 */
public class ColorMatrixColorFilter implements IColorMatrixColorFilter {
    private final float[] mMatrix;

    public ColorMatrixColorFilter(float[] matrix) {
        if (matrix.length < 20) {
            throw new IllegalArgumentException("a color matrix has 20 values");
        }
        mMatrix = matrix.clone();
    }

    /**
     * @param argb a non premultiplied color
     */
    public int filter(int argb) {
        float a = (argb >>> 24), r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int[] out = new int[4];
        for (int row = 0; row < 4; row++) {
            float[] m = mMatrix;
            int o = row * 5;
            float v = m[o] * r + m[o + 1] * g + m[o + 2] * b + m[o + 3] * a + m[o + 4];
            out[row] = Math.max(0, Math.min(255, Math.round(v)));
        }
        return (out[3] << 24) | (out[0] << 16) | (out[1] << 8) | out[2];
    }

    @Override
    public void destroy() {
    }

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }
}
