/*
 * Draws an android bitmap into a rectangle of an android canvas, stretched or tiled per direction.
 * It wraps the android bitmap, canvas and paint in the wdg adapters and hands them to one shared
 * UtilCanvas.Tileable. Every public method takes the same arguments and holds the lock on that
 * shared instance for the whole call, so draws from several threads run one after the other.
 */
package de.brilaro.android.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brilaro.wdg.UtilCanvas;

import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidPaint;

/**
 * Fills a rectangle of an android canvas with a bitmap, stretched or tiled per direction; the
 * drawing is the one of {@link UtilCanvas.Tileable}.
 */
public final class Tileable {
    /**
     * One instance serves all calls, and the synchronized blocks below keep two threads from
     * drawing through it at once.
     */
    private static final UtilCanvas.Tileable sTileable = new UtilCanvas.Tileable();

    private Tileable() {
    }

    /**
     * Keeps a null paint null rather than wrapping it, so the drawing gets no paint at all.
     */
    private static AndroidPaint paint(Paint paint) {
        return paint == null ? null : new AndroidPaint(paint);
    }

    public static void stretchHorStretchVer(Bitmap src, Canvas dst, int startX, int startY, int endX, int endY, Paint paint) {
        synchronized (sTileable) {
            sTileable.stretchHorStretchVer(AndroidBitmap.wrap(src), new AndroidCanvas(dst), startX, startY, endX, endY, paint(paint));
        }
    }

    /**
     * The four methods differ only in which UtilCanvas method they call; the bitmap and canvas are
     * wrapped anew on each call and the coordinates pass through unchanged.
     */
    public static void tileHorSloppyStretchVer(Bitmap src, Canvas dst, int startX, int startY, int endX, int endY, Paint paint) {
        synchronized (sTileable) {
            sTileable.tileHorSloppyStretchVer(AndroidBitmap.wrap(src), new AndroidCanvas(dst), startX, startY, endX, endY, paint(paint));
        }
    }

    public static void tileHorExactlyStretchVer(Bitmap src, Canvas dst, int startX, int startY, int endX, int endY, Paint paint) {
        synchronized (sTileable) {
            sTileable.tileHorExactlyStretchVer(AndroidBitmap.wrap(src), new AndroidCanvas(dst), startX, startY, endX, endY, paint(paint));
        }
    }

    public static void stretchHorTileVerExactly(Bitmap src, Canvas dst, int startX, int startY, int endX, int endY, Paint paint) {
        synchronized (sTileable) {
            sTileable.stretchHorTileVerExactly(AndroidBitmap.wrap(src), new AndroidCanvas(dst), startX, startY, endX, endY, paint(paint));
        }
    }
}
