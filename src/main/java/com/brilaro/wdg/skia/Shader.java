/*
 * Wraps an AWT Paint as a canvas shader and supplies the helpers that SkiaGraphics uses to turn
 * shader arguments into AWT gradient arguments. The helpers map a tile mode to a cycle method,
 * packed ARGB ints to Colors, and optional stop positions to fractions.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IShader;

import java.awt.MultipleGradientPaint;

/**
 * A shader of the skia canvas: it holds the AWT paint that fills shapes with gradients or bitmaps.
 */
final class Shader implements IShader {
    private final java.awt.Paint mPaint;

    Shader(java.awt.Paint paint) {
        mPaint = paint;
    }

    java.awt.Paint getAwtPaint() {
        return mPaint;
    }

    /**
     * Modes other than REPEAT and MIRROR map to NO_CYCLE, which extends the end colors past the
     * gradient's ends.
     */
    static MultipleGradientPaint.CycleMethod cycle(TileMode mode) {
        switch (mode) {
            case REPEAT:
                return MultipleGradientPaint.CycleMethod.REPEAT;
            case MIRROR:
                return MultipleGradientPaint.CycleMethod.REFLECT;
            default:
                return MultipleGradientPaint.CycleMethod.NO_CYCLE;
        }
    }

    static java.awt.Color[] colors(int[] argb) {
        java.awt.Color[] res = new java.awt.Color[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // The true flag keeps the top byte as alpha; without it every color would come out
            // opaque.
            res[i] = new java.awt.Color(argb[i], true);
        }
        return res;
    }

    /**
     * Null positions spread the colors evenly from 0 to 1.
     */
    static float[] fractions(float[] positions, int count) {
        // Given positions are returned as they are, so their length must match the color count or
        // the AWT gradient constructors reject them.
        if (positions != null) {
            return positions;
        }
        float[] res = new float[count];
        for (int i = 0; i < count; i++) {
            // Example: count 3 gives 0, 0.5 and 1; count 1 gives a single 0 and avoids dividing by
            // zero.
            res[i] = count == 1 ? 0 : (float) i / (count - 1);
        }
        return res;
    }
}
