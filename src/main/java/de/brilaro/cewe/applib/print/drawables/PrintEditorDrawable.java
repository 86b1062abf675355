/*
 * Draws the print editor: a photo bitmap placed by the print's production matrix inside a frame
 * fitted to the print size, hatching over everything outside the frame, and a white outline on
 * top. setPrint shows a decoded preview at once, renders the full photo and print size on a
 * background thread and hands them back on main. A generation counter drops the results of an
 * older setPrint, or of any call made before destroy. getFrame derives the frame from the bounds
 * and the margin, and both draw and movePrint depend on it, so nothing is drawn or moved until a
 * print size has arrived.
 */
package de.brilaro.cewe.applib.print.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.core.concurrent.TriggerCondition;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import std.concurrent.Exec;
import std.datasource.DataSourcePool;

/**
 * The print editor's picture: the whole photo placed as the print crops it, the print's frame in
 * the middle and the parts of the photo outside the frame hatched. Dragging moves the photo (the
 * print's matrix).
 */
public class PrintEditorDrawable extends Drawable {
    /**
     * Side in pixels of the square hatching tile; the stripe width is a quarter of it.
     */
    private static final int SLANT_TILE = 12;

    private final Context mContext;
    private final float mMargin;
    /**
     * Filtered bitmap paint for the photo; setColorFilter acts only on this paint.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mHatchPaint = new Paint();
    private final Paint mFramePaint = new Paint();

    /**
     * Raised by each setPrint and by destroy; a background result is applied only while the number
     * it captured still matches.
     */
    private int mGeneration;
    /**
     * Replaced by each setPrint, so a caller waiting for a render must fetch it after that call;
     * it is signaled through main.
     */
    private TriggerCondition mRenderDone = new TriggerCondition(main::run);
    private Print mPrint;
    private CWResources mResources;
    private Bitmap mBitmap;
    /**
     * Print size from the construction manual, in the units movePrint converts to; it is null
     * until a render succeeds, which keeps getFrame returning null.
     */
    private Vec2f mPrintSize;
    private Throwable mError;

    /**
     * @param margin the share of the drawable's smaller side kept around the print's frame, where
     *               the photo's cut-off parts show
     */
    public PrintEditorDrawable(Context context, float margin) {
        mContext = context;
        mMargin = margin;
        // Black stripes at alpha 160 of 255, tiled in both directions over the area outside the
        // frame.
        mHatchPaint.setShader(new BitmapShader(createSlantMaskWithColor(Color.argb(160, 0, 0, 0)), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2f);
    }

    /**
     * A tile of diagonal lines in the given color, to repeat as a hatching.
     */
    public static Bitmap createSlantMaskWithColor(int color) {
        Bitmap b = Bitmap.createBitmap(SLANT_TILE, SLANT_TILE, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStrokeWidth(SLANT_TILE / 4f);
        // The main diagonal runs corner to corner; the two half lines through the top-left and
        // bottom-right corners draw the parts of the neighbouring tiles' stripes that reach into
        // this tile, so the repeated tiles join into unbroken stripes.
        c.drawLine(0, SLANT_TILE, SLANT_TILE, 0, p);
        c.drawLine(-SLANT_TILE / 2f, SLANT_TILE / 2f, SLANT_TILE / 2f, -SLANT_TILE / 2f, p);
        c.drawLine(SLANT_TILE / 2f, SLANT_TILE * 1.5f, SLANT_TILE * 1.5f, SLANT_TILE / 2f, p);
        return b;
    }

    /**
     * Loads the print's photo in the background; isRenderDone() signals (in main) when it is shown
     * or has failed.
     */
    public void setPrint(DataSourcePool pool, Print print, ImagePreview preview) {
        // Captured by the background task, to tell later whether this print is still the current
        // one.
        final int generation = ++mGeneration;
        mPrint = print;
        mError = null;
        mPrintSize = null;
        // Without a preview the photo bitmap stays null until the render succeeds; mPrintSize is
        // cleared in any case, so draw shows nothing until then.
        mBitmap = preview == null ? null : ((AndroidBitmap) preview.decode(AndroidGraphics.getInstance())).unwrap();
        mRenderDone = new TriggerCondition(main::run);
        // The task signals this very condition, so anyone waiting on a replaced condition is still
        // released.
        final TriggerCondition done = mRenderDone;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Longer screen side, e.g. 1920 on a 1080×1920 screen.
        final float maxSide = Math.max(dm.widthPixels, dm.heightPixels);
        invalidateSelf();

        Exec.inBackground().submit(() -> {
            Bitmap bitmap = null;
            Vec2f printSize = null;
            CWResources resources = null;
            Throwable error = null;
            try {
                IGraphics graphics = AndroidGraphics.getInstance();
                resources = AbsApplicationCewe.getCeweResources(mContext);
                Vec2f resourceSize = UtilPrintProduction.getPrintResourceSize(graphics, pool, print);
                // Shrinks and never enlarges: on that screen a 4000×3000 photo gives scale 0.48
                // and a 1000×800 photo gives 1.
                float scale = Math.min(1f, maxSide / Math.max(resourceSize.x, resourceSize.y));
                bitmap = ((AndroidBitmap) UtilPrintProduction.getPrintResourceBitmap(graphics, pool, print, resourceSize, scale)).unwrap();
                printSize = UtilPrint.getPrintSizeByConstructionManual(resources, print, resourceSize);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap b = bitmap;
            final Vec2f s = printSize;
            final CWResources r = resources;
            final Throwable err = error;
            main.run(() -> {
                // Stale results from an earlier setPrint, or from before destroy, are discarded,
                // but the signal below still fires.
                if (generation == mGeneration) {
                    mError = err;
                    // On failure only the error is stored; bitmap and print size stay as setPrint
                    // left them.
                    if (err == null) {
                        mBitmap = b;
                        mPrintSize = s;
                        mResources = r;
                    }
                    invalidateSelf();
                }
                done.signal();
            });
        });
    }

    public TriggerCondition isRenderDone() {
        return mRenderDone;
    }

    public boolean isRendered() {
        // True only after the current render finished without error and delivered a print size.
        return mRenderDone.isSignaled() && mError == null && mPrintSize != null;
    }

    public boolean isError() {
        return mError != null;
    }

    public Throwable getError() {
        return mError;
    }

    /**
     * Moves the photo within the print's frame by the given pixels of this drawable.
     */
    public void movePrint(float dX, float dY) {
        // getFrame is null until a print size exists, which also guards the use of mPrintSize
        // below.
        RectF frame = getFrame();
        if (frame == null || frame.width() <= 0) {
            return;
        }
        // pixels -> tenths of a millimetre of the print
        float f = mPrintSize.x / frame.width();
        // With a frame 840 px wide and a print width of 1500, f is about 1.79, so a 10 px drag
        // adds about 17.9. The translation is applied after the print's existing matrix and
        // written back to the print, so the move changes the model itself.
        IMatrix m = UtilPrint.getPrintMatrix(AndroidGraphics.getInstance(), mPrint);
        m.postTranslate(dX * f, dY * f);
        UtilPrint.setPrintMatrix(mPrint, m);
        invalidateSelf();
    }

    public void destroy() {
        // Makes any background result still running be ignored; its condition is still signaled.
        mGeneration++;
        mBitmap = null;
        mPrintSize = null;
    }

    private RectF getFrame() {
        if (mPrintSize == null) {
            return null;
        }
        Rect bounds = getBounds();
        // Example: bounds of 1000×800 and a margin of 0.2 give an inset of 80, a tenth of the
        // smaller side on each edge, leaving 840×640.
        float inset = Math.min(bounds.width(), bounds.height()) * mMargin / 2f;
        float w = bounds.width() - 2 * inset;
        float h = bounds.height() - 2 * inset;
        // Fits the print into that space keeping its aspect: a 1500×1000 print gives scale
        // min(0.56, 0.64) = 0.56, so an 840×560 frame centered in the bounds.
        float scale = Math.min(w / mPrintSize.x, h / mPrintSize.y);
        float fw = mPrintSize.x * scale;
        float fh = mPrintSize.y * scale;
        return new RectF(bounds.centerX() - fw / 2f, bounds.centerY() - fh / 2f, bounds.centerX() + fw / 2f, bounds.centerY() + fh / 2f);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF frame = getFrame();
        Bitmap b = mBitmap;
        if (frame == null || b == null) {
            return;
        }
        // The production matrix maps the bitmap into a frame-sized space whose origin is the
        // frame's top-left; its nine values are copied into an Android matrix and shifted to the
        // frame's position.
        IMatrix photo = UtilPrintProduction.getPrintProductionMatrix(AndroidGraphics.getInstance(), mResources, mPrint,
                new Vec2f(b.getWidth(), b.getHeight()), new Vec2f(frame.width(), frame.height()));
        float[] values = new float[9];
        photo.getValues(values);
        Matrix m = new Matrix();
        m.setValues(values);
        m.postTranslate(frame.left, frame.top);
        canvas.drawBitmap(b, m, mPaint);

        // The hatch is drawn after the photo and clipped to everything except the frame, so only
        // the cut-off parts are shaded; save and restore remove the clip before the outline is
        // stroked on top.
        canvas.save();
        canvas.clipRect(frame, Region.Op.DIFFERENCE);
        canvas.drawRect(getBounds(), mHatchPaint);
        canvas.restore();
        canvas.drawRect(frame, mFramePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to all three paints, while getAlpha reports only the photo paint's.
        mPaint.setAlpha(alpha);
        mHatchPaint.setAlpha(alpha);
        mFramePaint.setAlpha(alpha);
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
        // Translucent, since the area around the photo is left undrawn and the hatch is partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
