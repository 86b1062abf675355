package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;

import java.util.EnumSet;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;

/**
 * Creates the looks in which images are shown in a box.
 */
public final class BitmapLookAndFeelFactory {
    private BitmapLookAndFeelFactory() {
    }

    /**
     * The whole image, as large as it fits into the box.
     */
    public static BitmapLookAndFeel<VoidSettings> fitInside(IGraphics graphics, int width, int height) {
        return new BitmapLookAndFeel<>(graphics, width, height, Scale.scaleToFitInside(width, height), null, VoidSettings.VOID());
    }

    /**
     * Like fitInside, centered in a bitmap of the box size filled with the color.
     */
    public static BitmapLookAndFeel<FillColor> fitInsideFill(IGraphics graphics, int width, int height, int color) {
        return new BitmapLookAndFeel<>(graphics, width, height, Scale.scaleToFitInside(width, height), new BD_FitInsideFill(),
                new FillColor(color));
    }

    /**
     * Fills the box, cutting off what sticks out on both sides.
     */
    public static BitmapLookAndFeel<CropGravity> cropCenter(IGraphics graphics, int width, int height) {
        return new BitmapLookAndFeel<>(graphics, width, height, Scale.scaleToFitOutside(width, height), new BD_Crop(),
                new CropGravity(Gravity.CENTER_VERTICAL));
    }

    /**
     * Fills the box, keeping the bottom of the image.
     */
    public static BitmapLookAndFeel<CropGravity> cropCenterBottom(IGraphics graphics, int width, int height) {
        return new BitmapLookAndFeel<>(graphics, width, height, Scale.scaleToFitOutside(width, height), new BD_Crop(),
                new CropGravity(Gravity.BOTTOM));
    }

    public static final class FillColor implements Hashable {
        final int color;

        FillColor(int color) {
            this.color = color;
        }

        @Override
        public void hash(HashCalculator c) {
            c.update(color);
        }
    }

    public static final class CropGravity implements Hashable {
        final Gravity vertical;

        CropGravity(Gravity vertical) {
            this.vertical = vertical;
        }

        @Override
        public void hash(HashCalculator c) {
            c.update(vertical.ordinal());
        }
    }

    private static IPaint filtering(IGraphics g) {
        IPaint paint = g.createPaint();
        paint.setFilterBitmap(true);
        return paint;
    }

    /**
     * Centers the source, fitted inside, on the fill color.
     */
    private static final class BD_FitInsideFill implements BitmapDrawer<FillColor> {
        @Override
        public void onPrepareDraw(int contentWidth, int contentHeight, FillColor cfg, IBitmap... srcs) {
        }

        @Override
        public void onDraw(IBitmap dst, FillColor cfg, IBitmap... srcs) {
            IGraphics g = dst.getGraphics();
            IBitmap src = srcs[0];
            Dimension fit = Scale.scaleToFitInside(dst.getWidth(), dst.getHeight(), true).apply(src.getDimension());
            float l = (dst.getWidth() - fit.getWidth()) / 2f, t = (dst.getHeight() - fit.getHeight()) / 2f;
            ICanvas canvas = g.createCanvas(dst);
            IPaint paint = filtering(g);
            canvas.drawColor(cfg.color);
            canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                    new RectF(l, t, l + fit.getWidth(), t + fit.getHeight()), paint);
            canvas.destroy();
            paint.destroy();
        }
    }

    /**
     * Crops the source to the aspect ratio of the destination, centered horizontally and placed
     * vertically by the gravity, and fills the destination with it.
     */
    private static final class BD_Crop implements BitmapDrawer<CropGravity> {
        @Override
        public void onPrepareDraw(int contentWidth, int contentHeight, CropGravity cfg, IBitmap... srcs) {
        }

        @Override
        public void onDraw(IBitmap dst, CropGravity cfg, IBitmap... srcs) {
            IGraphics g = dst.getGraphics();
            IBitmap src = srcs[0];
            Rect srcRect = new Rect();
            Scale.scaleToCropInCenter(dst.getWidth(), dst.getHeight())
                    .calculateSrcRect(src.getDimension(), EnumSet.of(Gravity.CENTER_HORIZONTAL, cfg.vertical), srcRect);
            ICanvas canvas = g.createCanvas(dst);
            IPaint paint = filtering(g);
            canvas.drawBitmap(src, srcRect, new RectF(0, 0, dst.getWidth(), dst.getHeight()), paint);
            canvas.destroy();
            paint.destroy();
        }
    }
}
