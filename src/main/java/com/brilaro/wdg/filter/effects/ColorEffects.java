/*
 * Builds three filters that redraw a bitmap onto itself through a color-matrix color filter and
 * differ only in their 20 matrix values; ImageFilterFactory registers all of them when it loads.
 */
package com.brilaro.wdg.filter.effects;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.filter.FilterContext;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.ImageFilterFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Filters which map each pixel through a color matrix.
 */
public final class ColorEffects {
    private ColorEffects() {
    }

    /**
     * @return grayscale (channel mean), weightedgrayscale (luminance) and sepia
     */
    public static List<ImageFilterFactory.Filter<?>> create() {
        // Read as rows of five (red, green and blue weights, alpha weight, offset), the grayscale
        // matrix makes every color channel the plain mean: red 90, green 30 and blue 60 all become
        // 60. The weighted variant uses the standard luma weights 0.299, 0.587 and 0.114.
        float t = 1f / 3;
        return Arrays.asList(
                new MatrixFilter("grayscale", new float[]{t, t, t, 0, 0, t, t, t, 0, 0, t, t, t, 0, 0, 0, 0, 0, 1, 0}),
                new MatrixFilter("weightedgrayscale", new float[]{0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0,
                        0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 1, 0}),
                new MatrixFilter("sepia", new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                        0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0}));
    }

    /**
     * Settings of the color matrix filters, which have nothing to set.
     */
    public interface SettingsColor extends FilterSettings {
    }

    private static final class MatrixFilter extends ImageFilterFactory.Filter<SettingsColor> {
        private final float[] mMatrix;

        MatrixFilter(String id, float[] matrix) {
            super(id, SettingsColor.class, Collections.emptySet());
            mMatrix = matrix;
        }

        /**
         * Draws a copy of the bitmap back onto it through the color matrix.
         */
        @Override
        public void apply(FilterContext<SettingsColor> context, IBitmap srcDst) {
            IGraphics g = srcDst.getGraphics();
            // A bitmap cannot serve as the source while it is also the target, so its pixels are
            // copied first.
            IBitmap copy = context.copy(srcDst);
            IPaint paint = g.createPaint();
            paint.setColorFilter(g.createColorMatrixColorFilter(mMatrix));
            // SRC replaces each pixel with the filtered copy instead of blending over it, so
            // translucent pixels are not mixed with their unfiltered originals.
            paint.setXfermode(g.createXfermode(com.brilaro.wdg.IXfermode.Mode.SRC));
            ICanvas canvas = g.createCanvas(srcDst);
            canvas.drawBitmap(copy, 0, 0, paint);
            canvas.destroy();
            paint.destroy();
        }
    }
}
