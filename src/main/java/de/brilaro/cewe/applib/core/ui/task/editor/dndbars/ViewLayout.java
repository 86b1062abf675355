/*
 * Draws a thumbnail of a template layout. It paints a white rectangle or a scaled background
 * bitmap, then a placeholder bitmap stretched over every image area and every text area. Area
 * coordinates are scaled from model units to the padded view size and rotated to the project
 * orientation. The result is masked by a rounded cutout and framed by a contour. Call setSize
 * before setBitmapBackground and measurement, and setModel before setPrjOrientation and before the
 * first draw, because each reads values the earlier call sets.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.brilaro.android.core.math.UtilMathAndroid;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.resources.layout.Area;
import de.brilaro.cewe.resources.layout.Layout;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple view to show thumbnail for layout
 */

public class ViewLayout extends View implements DnDAbleView {
    /**
     * Placeholder bitmaps drawn into each image area and each text area.
     */
    private final Bitmap mBmpImageArea;
    private final Bitmap mBmpTextBox;
    /**
     * Rounded mask and outline; onDraw resets their bounds to the full view on every draw.
     */
    Drawable mCutout;
    Drawable mContour;
    /**
     * Layout size in model units, used as the divisors in computeScale and as the rotation pivot
     * in setPrjOrientation.
     */
    private int mModelHeight;
    private int mModelWidth;
    /**
     * Requested thumbnail size, returned unchanged by onMeasure, getDnDWidth and getDnDHeight.
     */
    private int mHeight;
    private int mWidth;
    private float mScaleX;
    private float mScaleY;
    private Rect mRectBG = new Rect();
    private Bitmap mBmpBackground;
    private List<Area> mImageAreas;
    private List<Area> mTextAreas;
    private Paint mPaintImageArea;
    /**
     * Maps model rectangles into project orientation; it stays the identity until
     * setPrjOrientation runs.
     */
    private Matrix mMatrixOrientation;
    private boolean mSwapSize;
    private Rect mRectSrc;
    private RectF mRectDst;
    private Paint mPaintBG;
    private Paint mPaintBmp;

    public ViewLayout(Context context, Bitmap bmpImageArea, Bitmap bmpTextBox) {
        super(context);
        mBmpImageArea = bmpImageArea;
        mBmpTextBox = bmpTextBox;
        setWillNotDraw(false);

        mPaintImageArea = new Paint();
        mPaintImageArea.setColor(Color.BLACK);
        mPaintImageArea.setStyle(Paint.Style.STROKE);

        mRectSrc = new Rect(0, 0, bmpImageArea.getWidth(), bmpImageArea.getHeight());
        mRectDst = new RectF();

        mRectBG = new Rect();

        mPaintBG = new Paint();
        mPaintBG.setColor(Color.WHITE);

        mPaintBmp = new Paint();
        mPaintBmp.setAntiAlias(true);
        mPaintBmp.setFilterBitmap(true);
        mPaintBmp.setDither(true);

        mMatrixOrientation = new Matrix();
        setLayerType(LAYER_TYPE_HARDWARE, new Paint());

        mCutout = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges_no_padding);
        mContour = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges_no_padding);

    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Sets bitmap as background for the image
     */
    public void setBitmapBackground(Bitmap bitmap) {
        if (bitmap == null)
            return;

        // A null bitmap keeps the previous background. If this runs before setSize, the target
        // size is not positive and createScaledBitmap rejects it.
        mBmpBackground = Bitmap.createScaledBitmap(bitmap, mWidth - getPaddingLeft() - getPaddingRight(), mHeight - getPaddingTop() - getPaddingBottom(), false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable cutout = mCutout;
        Drawable contour = mContour;
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        cutout.setBounds(bounds);
        contour.setBounds(bounds);
        // drawLayout's output is combined with the cutout through drawMultWithMask, and the
        // contour is then drawn over it unmasked.
        UtilDrawable.drawMultWithMask(bounds.right, bounds.bottom, cutout, canvas, () -> drawLayout(canvas));
        contour.draw(canvas);
    }


    protected void drawLayout(Canvas canvas) {
        if (mBmpBackground == null) {
            canvas.drawRect(mRectBG, mPaintBG);
        } else {
            // Drawn at the padding offset, which matches the padded size it was scaled to.
            canvas.drawBitmap(mBmpBackground, getPaddingLeft(), getPaddingTop(), null);
        }

        // From here on, drawing uses model coordinates: the origin is the padding corner and one
        // unit equals mScaleX by mScaleY pixels.
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.scale(mScaleX, mScaleY);
        mPaintImageArea.setStrokeWidth(1 / mScaleX);


        int len = mImageAreas.size();
        for (int i = 0; i < len; i++) {
            Area a = mImageAreas.get(i);


            mRectDst.set(a.getLeft(), a.getTop(), a.getRight(), a.getBottom());
            // Rotates the area, and shifts it when width and height swap, so it lands in oriented
            // model space.
            mMatrixOrientation.mapRect(mRectDst);


            // The width is corrected for unequal scales so that the crop matches the on-screen
            // aspect. With scaleX 0.1 and scaleY 0.05, a 100x100 area shows as 10x5 pixels, and
            // passing 200x100 keeps that 2:1 shape. mRectSrc then serves as the bitmap's source
            // crop.
            UtilMathAndroid.fitOutsideCenter(mBmpImageArea.getWidth(), mBmpImageArea.getHeight(), mRectDst.width() * (mScaleX / mScaleY), mRectDst.height(), mRectSrc);


            canvas.save(Canvas.ALL_SAVE_FLAG);
            int deg = a.getRotation();
            // Brings negative angles into 0..359. With % 180, -90 becomes 270 and is drawn as 90.
            // The pivot is the mapped area center.
            while (deg < 0)
                deg += 360;
            canvas.rotate(deg % 180, mRectDst.centerX(), mRectDst.centerY());
            canvas.drawBitmap(mBmpImageArea, mRectSrc, mRectDst, mPaintBmp);
            canvas.restore();
        }

        len = mTextAreas.size();
        for (int i = 0; i < len; i++) {
            Area a = mTextAreas.get(i);


            mRectDst.set(a.getLeft(), a.getTop(), a.getRight(), a.getBottom());
            mMatrixOrientation.mapRect(mRectDst);


            UtilMathAndroid.fitOutsideCenter(mBmpTextBox.getWidth(), mBmpTextBox.getHeight(), mRectDst.width() * (mScaleX / mScaleY), mRectDst.height(), mRectSrc);


            canvas.save(Canvas.ALL_SAVE_FLAG);
            // Same angle normalization and center pivot as the image areas use.
            int deg = a.getRotation();
            while (deg < 0)
                deg += 360;
            canvas.rotate(deg % 180, mRectDst.centerX(), mRectDst.centerY());
            canvas.drawBitmap(mBmpTextBox, mRectSrc, mRectDst, mPaintBmp);
            canvas.restore();
        }
        // Undoes the translate and scale saved before the area loops.
        canvas.restore();

    }

    @Override
    public void drawDnD(Canvas canvas) {
        if (getBackground() != null)
            getBackground().draw(canvas);
        draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs, so the view stays 0x0 until setSize or setWidth gives it a
        // size.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The padded size changed, so the model-to-pixel factors must be recomputed.
        computeScale(mModelWidth, mModelHeight);
    }

    private void computeScale(int modelWidth, int modelHeight) {
        // Example: a 200x100 view with 10 px padding on each side leaves 180x80. A 3600x1600 model
        // then gives scaleX 0.05 and scaleY 0.05.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!mSwapSize) {
            mScaleX = width / (float) modelWidth;
            mScaleY = height / (float) modelHeight;
        } else {
            // When orientation swaps the sides, the model height spans the view's width and the
            // model width spans its height.
            mScaleX = width / (float) modelHeight;
            mScaleY = height / (float) modelWidth;
        }
        // The white fallback background covers only the padded content area.
        mRectBG.set(getPaddingLeft(), getPaddingTop(), width + getPaddingLeft(), height + getPaddingTop());
    }

    @Override
    public int getDnDWidth() {
        return mWidth;
    }

    @Override
    public int getDnDHeight() {
        return mHeight;
    }

    public void setModel(Template model) {
        Layout l = model.getLayout();
        mModelWidth = l.getWidth();
        mModelHeight = l.getHeight();

        // Text areas are rebuilt on every call, so repeated calls do not pile up entries. Text and
        // free text areas share one list and one placeholder bitmap.
        mImageAreas = l.getImageAreas();
        if (mTextAreas == null)
            mTextAreas = new ArrayList<>();

        mTextAreas.clear();
        mTextAreas.addAll(l.getTextAreas());
        mTextAreas.addAll(l.getFreeTextAreas());
        computeScale(mModelWidth, mModelHeight);
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setPrjOrientation(de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation o) {

        mSwapSize = UtilWDYPPM.Orientation.isWidthHeightSwapped(o);
        // Example: for a 400x300 model rotated 90 degrees about (200,150), the bounds become x
        // 50..350 and y -50..350. The shift of (-50, 50) moves them to 0..300 by 0..400, which is
        // the swapped size.
        mMatrixOrientation.setRotate(UtilWDYPPM.Orientation.getRotation(o), mModelWidth / 2, mModelHeight / 2);
        if (mSwapSize) {
            float dx = (mModelHeight - mModelWidth) / 2;
            float dy = (mModelWidth - mModelHeight) / 2;
            mMatrixOrientation.postTranslate(dx, dy);
        }
    }

    @Override
    public boolean isDragable() {
        return true;
    }

    @Override
    public void setDraggingVisible(boolean visible) {

    }
}
