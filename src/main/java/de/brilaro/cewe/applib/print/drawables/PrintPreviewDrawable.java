/*
 * Shows one bitmap fitted and centered in the bounds: first a preview decoded in setPrint, then
 * the print rendered in the background, no larger than the longer screen side in either direction.
 * Each setPrint raises a generation number, and a rendered bitmap is applied on main only if no
 * later setPrint has happened since. A failed render is logged and leaves the preview in place.
 */
package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import org.slf4j.LoggerFactory;

import std.concurrent.Exec;
import std.datasource.DataSourcePool;

/**
 * Shows a print as it will be produced (cropped to its format), at most screen sized; the stored
 * small preview of the photo stands in until the print is rendered.
 */
public class PrintPreviewDrawable extends Drawable {
    private final Context mContext;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    /**
     * Counts setPrint calls, so a render that finishes late can be told apart from the current
     * one.
     */
    private int mGeneration;

    public PrintPreviewDrawable(Context context) {
        mContext = context;
    }

    public void setPrint(DataSourcePool pool, Print print, ImagePreview preview) {
        final int generation = ++mGeneration;
        // Cleared first, so without a preview nothing is drawn until the render arrives.
        mBitmap = null;
        if (preview != null) {
            mBitmap = ((AndroidBitmap) preview.decode(AndroidGraphics.getInstance())).unwrap();
        }
        invalidateSelf();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // A square limit set by the longer screen side, e.g. 1920×1920 on a 1080×1920 screen, so
        // the render fits either orientation.
        Vec2f maxSize = new Vec2f(Math.max(dm.widthPixels, dm.heightPixels), Math.max(dm.widthPixels, dm.heightPixels));
        Exec.inBackground().submit(() -> {
            try {
                IBitmap b = UtilPrintProduction.getPrintPreviewBitmap(AndroidGraphics.getInstance(), AbsApplicationCewe.getCeweResources(mContext), pool, print, maxSize);
                Bitmap rendered = ((AndroidBitmap) b).unwrap();
                main.run(() -> {
                    // a newer print replaces this one
                    if (generation == mGeneration) {
                        mBitmap = rendered;
                        invalidateSelf();
                    }
                });
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).error("Could not render the print preview", e);
            }
        });
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the framework that there is no intrinsic size while no bitmap is set.
        return mBitmap == null ? -1 : mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap == null ? -1 : mBitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap b = mBitmap;
        if (b == null) {
            return;
        }
        Rect bounds = getBounds();
        // Fits the bitmap inside keeping its aspect: bounds of 400×400 and an 800×600 bitmap give
        // scale 0.5, drawn at 400×300 with 50 px free above and below.
        float scale = Math.min(bounds.width() / (float) b.getWidth(), bounds.height() / (float) b.getHeight());
        float w = b.getWidth() * scale;
        float h = b.getHeight() * scale;
        RectF dst = new RectF(bounds.centerX() - w / 2f, bounds.centerY() - h / 2f, bounds.centerX() + w / 2f, bounds.centerY() + h / 2f);
        // A null source rectangle draws the whole bitmap into dst.
        canvas.drawBitmap(b, null, dst, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the bounds outside the fitted bitmap stay undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
