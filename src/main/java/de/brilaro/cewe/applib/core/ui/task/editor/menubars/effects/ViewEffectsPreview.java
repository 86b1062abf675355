/*
 * Before/after split overlay for an effect preview. It draws a draggable vertical divider, with
 * thumb images and "after"/"before" labels, over an image area. show must run before any measure,
 * draw or touch, because mArea and mBounds are null until then. onDraw and onTouchEvent build the
 * same transform: rotate by the effective rotation around the view centre, then shift so the
 * scaled area is centred. Touch inverts this transform to turn the finger position into an
 * area-local x. Its fraction of the width, clamped to 0 to 1, becomes the split position and is
 * reported to the listener. The view starts hidden and is shown by show.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation;

public class ViewEffectsPreview extends View {
    private AreaImage mArea;
    /**
     * Factor from area units to view pixels, applied to the area's width and height before drawing
     * and hit testing.
     */
    private float mViewScale = 1;
    /**
     * Reused on every touch event to avoid creating a matrix and an array each time.
     */
    private Matrix mTmpMOnTouch = new Matrix();
    private float[] mTmpPoint = new float[2];
    private RectF mBounds;
    /**
     * Starts true and is set back to true on ACTION_UP and ACTION_CANCEL.
     */
    private boolean mDrawText = true;
    /**
     * Extra rotation in degrees. It is added to the area's own rotation only to decide whether
     * width and height swap.
     */
    private int mRotation = 0;
    private final Bitmap mBmpThumbLine;
    private final Bitmap mBmpThumbTop;
    private final Bitmap mBmpThumbBottom;
    /**
     * The larger side of the top thumb image. onMeasure reserves it on each side so thumbs drawn
     * outside the area stay inside the view.
     */
    private final int mThumbSize;
    /**
     * Split position as a fraction of the scaled width, from 0 (left edge) to 1 (right edge).
     */
    private float mSplitPosPercentage;
    private Paint mPaintText;
    private String mAfter;
    private String mBefore;
    private float mAfterWidth;
    private float mBeforeWidth;
    /**
     * Width of the wider label, reserved on each side by onMeasure.
     */
    private float mTextOffset;
    private int mTextMarginTop;
    private int mTextMarginSplitter;

    private ViewEffectsPreviewListener mListener;
    public static interface ViewEffectsPreviewListener {
        void onChangedSplitPos(float pPercentage);
    }

    public ViewEffectsPreview(Context context) {
        super(context);
        Resources res = context.getResources();
        mBmpThumbLine = BitmapFactory.decodeResource(res, R.drawable.uis_editor_effectbar_thumbline);
        mBmpThumbTop = BitmapFactory.decodeResource(res, R.drawable.uis_editor_effectbar_thumbline_top);
        mBmpThumbBottom = BitmapFactory.decodeResource(res, R.drawable.uis_editor_effectbar_thumbline_bottom);
        mThumbSize = Math.max(mBmpThumbTop.getWidth(), mBmpThumbTop.getHeight());
        mPaintText= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(UIProperties.dipToSubPix(15));
        mPaintText.setShadowLayer(1f, 2f, 2f, Color.BLACK);
        mAfter = context.getResources().getString(R.string.pb_effect_str_after);
        mBefore = context.getResources().getString(R.string.pb_effect_str_before);
        mAfterWidth = mPaintText.measureText(mAfter);
        mBeforeWidth = mPaintText.measureText(mBefore);
        mTextOffset = Math.max(mAfterWidth, mBeforeWidth);
        mTextMarginTop = UIProperties.dipToPix(6);
        mTextMarginSplitter = UIProperties.dipToPix(6);
        // Lets onDraw run even though the view draws no background of its own.
        setWillNotDraw(false);
        setVisibility(View.GONE);
    }

    public void setSplitPosToCenter() {
        mSplitPosPercentage = .5f;
        invalidate();
    }
    public void setOrientation(Orientation pOrientation) {
        // Changes only the stored rotation and does not redraw. The next onDraw or touch uses the
        // new value.
        mRotation = UtilWDYPPM.Orientation.getRotation(pOrientation);
    }

    /**
     * Returns the rotation of the areaimage, reduced to the range of -45 to 45 degree
     */
    float getEffectiveViewRotation(){
        // Java's % keeps the sign, so -100 % 360 is -100; the loop then lifts it to 260. That
        // falls in (225, 315] and becomes -10, and 350 also becomes -10. The result always lies in
        // (-45, 45], so only the tilt left after removing whole quarter turns is applied.
        float viewRotation = mArea.getArea().getRotation() % 360f;
        while(viewRotation < 0){
            viewRotation += 360f;
        }
        if (viewRotation > -45f && viewRotation <= 45f) {
              viewRotation = viewRotation + 0f;
        } else if (viewRotation > 45f && viewRotation <= 135f) {
              viewRotation = viewRotation + (-90f);
        } else if (viewRotation > 135f && viewRotation <= 225f) {
              viewRotation = viewRotation + (-180f);
        } else if (viewRotation > 225f && viewRotation <= 315f) {
              viewRotation = viewRotation + (-270f);
        } else {
              viewRotation = viewRotation + (-360f);
        }
        return viewRotation;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float viewRotation = getEffectiveViewRotation();

        float w = mArea.getArea().getWidth();
        float h = mArea.getArea().getHeight();
        // The orientation comes from the area rotation plus mRotation, while the canvas rotation
        // uses only the reduced tilt. Quarter turns therefore show up as a width/height swap
        // rather than a rotation.
        final int o = mArea.getArea().getRotation() + mRotation;
        if (Orientation.isWidthHeightSwapped(Orientation.getOrientation(o))) {
            float t = h;
            h = w;
            w = t;
        }
        int cvW2 = getMeasuredWidth() / 2;
        int cvH2 = getMeasuredHeight() / 2;


        w *= mViewScale;
        h *= mViewScale;
        canvas.rotate(viewRotation, cvW2, cvH2);
        // After this shift the canvas origin is the top-left corner of the scaled area, and
        // everything below is drawn in area-local pixels.
        canvas.translate(cvW2 - (w / 2), cvH2 - (h / 2));

        int qWidth = mBmpThumbLine.getWidth() / 2;
        // For example, a scaled width of 400 at fraction 0.5 places the divider at x = 200.
        int splitPX = (int) (w * mSplitPosPercentage);
        Rect r = new Rect(splitPX - qWidth, 0, splitPX + qWidth, (int) h);
        canvas.drawBitmap(mBmpThumbLine, null, r, null);
        // The top thumb sits just above the area (negative y) and the bottom thumb starts at y =
        // h, just below it, both centred on the divider.
        canvas.drawBitmap(mBmpThumbTop, (splitPX - (mBmpThumbTop.getWidth() / 2)), -mBmpThumbTop.getHeight(), null);
        canvas.drawBitmap(mBmpThumbBottom, (splitPX - (mBmpThumbBottom.getWidth() / 2)), h, null);

        if (mDrawText) {
            // Both labels sit above the area, mTextMarginTop pixels up. "After" ends
            // mTextMarginSplitter pixels left of the divider and "before" starts the same distance
            // to its right.
            canvas.drawText(mAfter, splitPX - mTextMarginSplitter - mAfterWidth, -mTextMarginTop, mPaintText);
            canvas.drawText(mBefore, splitPX + mTextMarginSplitter, -mTextMarginTop, mPaintText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float viewRotation = getEffectiveViewRotation();
        float w = mArea.getArea().getWidth();
        float h = mArea.getArea().getHeight();
        int o = mArea.getArea().getRotation() + mRotation;
        if (Orientation.isWidthHeightSwapped(Orientation.getOrientation(o))) {
            float t = h;
            h = w;
            w = t;
        }
        int cvW2 = getMeasuredWidth() / 2;
        int cvH2 = getMeasuredHeight() / 2;
        w *= mViewScale;
        h *= mViewScale;
        mTmpPoint[0] = event.getX(); // x.
        mTmpPoint[1] = event.getY(); // y
        // setRotate followed by preTranslate yields rotate(translate(p)), the same order the
        // canvas applies in onDraw. Inverting that matrix maps a screen point back to area-local
        // coordinates.
        mTmpMOnTouch.setRotate(viewRotation, cvW2, cvH2);
        mTmpMOnTouch.preTranslate(cvW2 - (w / 2), cvH2 - (h / 2));
        mTmpMOnTouch.invert(mTmpMOnTouch);
        mTmpMOnTouch.mapPoints(mTmpPoint);
        // Every event, including down and move, moves the divider. Dividing by the scaled width
        // turns the local x into a fraction, which setSplitPercentage clamps.
        setSplitPercentage(mTmpPoint[0] / w);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                mDrawText = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDrawText = true;
                break;
        }
        invalidate();
        // Always consumes the event, so this view receives the rest of the gesture.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs. For example, 300×200 bounds with a 40 px thumb and a
        // 60 px text offset measure 500×400.
        int width = (int) (mBounds.width() + mThumbSize * 2 + mTextOffset * 2);
        int height = (int) (mBounds.height() + mThumbSize * 2 + mTextOffset * 2);
        setMeasuredDimension(width, height);
    }

    public int getThumbSize() {
        return mThumbSize;
    }

    public float getTextOffset() {
        return mTextOffset;
    }

    public void show(AreaImage pArea, float pViewScale, RectF bounds, int rotation) {
        mArea = pArea;
        mViewScale = pViewScale;
        setVisibility(VISIBLE);
        mBounds = bounds;
        // Every show starts with the divider centred. Unlike setSplitPosToCenter, show does not
        // call invalidate itself.
        mSplitPosPercentage = .5f;
        mRotation = rotation;
    }

    private void setSplitPercentage(float p) {
        // Clamps to the area: -0.2 becomes 0 and 1.3 becomes 1. The listener receives the clamped
        // value.
        p = Math.max(0, Math.min(1, p));
        mSplitPosPercentage = p;
        if (mListener != null){
            mListener.onChangedSplitPos(p);
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void setListener(ViewEffectsPreviewListener listener) {
        mListener = listener;
    }
}
