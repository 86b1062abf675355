/*
 * Implements the canvas transfer modes as an AWT Composite, so Java2D calls back into it to merge
 * each drawn pixel with the destination. compose reads the source and destination pixels, converts
 * both to premultiplied ARGB, merges them in combine and writes back the unpremultiplied result.
 * combine uses Porter-Duff factors when factors returns them. Otherwise it applies the separable
 * blend to each color channel and computes alpha separately.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.UtilBitmap;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A transfer mode of the skia canvas. It combines premultiplied ARGB source and destination
 * pixels by the Porter-Duff rules and the separable blend modes.
 */
public class Xfermode implements IXfermode, Composite {
    private final Mode mMode;

    public Xfermode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    @Override
    public IGraphics getGraphics() {
        return SkiaGraphics.getInstance();
    }

    /**
     * Holds no resources, so destroy does nothing and isDestroyed stays false.
     */
    @Override
    public void destroy() {
    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    /**
     * Blends one channel of premultiplied values (0..1) by the separable modes; sa and da are the
     * alphas.
     */
    private static float blend(Mode mode, float s, float d, float sa, float da) {
        // The formulas work on premultiplied values: the mode's own term plus s*(1-da) and
        // d*(1-sa) for areas covered by only one side. Example: MULTIPLY with opaque s=0.5 and
        // d=0.5 gives 0.25 + 0 + 0 = 0.25.
        switch (mode) {
            case MULTIPLY:
                return s * d + s * (1 - da) + d * (1 - sa);
            case SCREEN:
                return s + d - s * d;
            case DARKEN:
                return Math.min(s * da, d * sa) + s * (1 - da) + d * (1 - sa);
            case LIGHTEN:
                return Math.max(s * da, d * sa) + s * (1 - da) + d * (1 - sa);
            case OVERLAY:
                // The branch depends on whether the destination lies in the lower half of its
                // alpha: 2*d <= da multiplies, otherwise it screens.
                float b = 2 * d <= da ? 2 * s * d : sa * da - 2 * (da - d) * (sa - s);
                return b + s * (1 - da) + d * (1 - sa);
            default:
                // Any mode not listed above, PLUS included, adds the channels and clamps the sum
                // at 1.
                return Math.min(1, s + d); // PLUS
        }
    }

    /**
     * @return the Porter-Duff factors {Fs, Fd} for the alphas, or null for a blend mode
     */
    private static float[] factors(Mode mode, float sa, float da) {
        // Each channel, alpha included, becomes s*Fs + d*Fd. Example: SRC_OVER with sa 0.5 gives
        // Fd 0.5, so half the destination shows through.
        switch (mode) {
            case CLEAR:
                return new float[]{0, 0};
            case SRC:
                return new float[]{1, 0};
            case DST:
                return new float[]{0, 1};
            case SRC_OVER:
                return new float[]{1, 1 - sa};
            case DST_OVER:
                return new float[]{1 - da, 1};
            case SRC_IN:
                return new float[]{da, 0};
            case DST_IN:
                return new float[]{0, sa};
            case SRC_OUT:
                return new float[]{1 - da, 0};
            case DST_OUT:
                return new float[]{0, 1 - sa};
            case SRC_ATOP:
                return new float[]{da, 1 - sa};
            case DST_ATOP:
                return new float[]{1 - da, sa};
            case XOR:
                return new float[]{1 - da, 1 - sa};
            default:
                return null;
        }
    }

    /**
     * Combines two premultiplied ARGB pixels.
     */
    int combine(int src, int dst) {
        // The unsigned shift keeps an alpha of 255 at 1.0 instead of turning it negative.
        float sa = (src >>> 24) / 255f, da = (dst >>> 24) / 255f;
        float[] f = factors(mMode, sa, da);
        int res = 0;
        // Shifts 24, 16, 8 and 0 visit alpha first, then the three color bytes.
        for (int shift = 24; shift >= 0; shift -= 8) {
            float s = ((src >>> shift) & 0xFF) / 255f;
            float d = ((dst >>> shift) & 0xFF) / 255f;
            float v;
            if (f != null) {
                v = s * f[0] + d * f[1];
            } else if (shift == 24) {
                // Blend modes share the source-over alpha, while PLUS sums and clamps instead.
                // Example: sa=da=0.5 gives 0.75, or 1 for PLUS.
                v = mMode == Mode.PLUS ? Math.min(1, sa + da) : sa + da - sa * da;
            } else {
                v = blend(mMode, s, d, sa, da);
            }
            // The value is rounded and clamped to 0..255, so float error or sums above 1 cannot
            // spill into the neighboring channel.
            int c = Math.max(0, Math.min(255, Math.round(v * 255)));
            res |= c << shift;
        }
        return res;
    }

    @Override
    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints) {
        return new CompositeContext() {
            @Override
            public void dispose() {
            }

            @Override
            public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
                // Only the overlap of both rasters is processed; pixels of dstOut outside it are
                // left untouched.
                int w = Math.min(src.getWidth(), dstIn.getWidth());
                int h = Math.min(src.getHeight(), dstIn.getHeight());
                // getDataElements reuses these as buffers, so after the first pixel no buffer is
                // allocated per pixel.
                Object srcPixel = null;
                Object dstPixel = null;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        srcPixel = src.getDataElements(x, y, srcPixel);
                        dstPixel = dstIn.getDataElements(x, y, dstPixel);
                        int s = premultiplied(srcColorModel, srcPixel);
                        int d = premultiplied(dstColorModel, dstPixel);
                        int r = combine(s, d);
                        // The result is unpremultiplied first, because
                        // ColorModel.getDataElements(int, Object) expects non-premultiplied sRGB
                        // ARGB.
                        dstOut.setDataElements(x, y, dstColorModel.getDataElements(
                                UtilBitmap.unpremultiply(r), null));
                    }
                }
            }
        };
    }

    private static int premultiplied(ColorModel cm, Object pixel) {
        // getRGB yields non-premultiplied sRGB ARGB, which is premultiplied here because combine
        // works on premultiplied values.
        int argb = cm.getRGB(pixel);
        return UtilBitmap.premultiply(argb);
    }
}
