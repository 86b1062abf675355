/*
 * Shows an effect preview as a fixed-size tile: a centre-cropped image fills it, with a title
 * strip over its bottom third. dispatchDraw hands the children's drawing to UtilDrawable together
 * with a cutout drawable, then draws a contour drawable on top. It takes part in drag and drop as
 * a DnDAbleView but reports itself as not draggable, and gives the stored size as its drag size.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;

/**
 * ViewEffect supports dnd.
 */
public class ViewEffect extends RelativeLayout implements DnDAbleView {
    AppCompatImageView imageView;
    AppCompatTextView textView;
    private final int mHeight;
    private int mWidth;
    Drawable mCutout;
    Drawable mContour;

    public ViewEffect(Context context, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        imageView = new AppCompatImageView(context);
        addView(imageView, new LayoutParams(mWidth, mHeight));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        imageView.setAdjustViewBounds(false);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);

        textView = new AppCompatTextView(context);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = UIProperties.dipToPix(4);
        textView.setPadding(p, p, p, p);
        textView.setBackgroundColor(context.getResources().getColor(R.color.black_50percent_opaque));
        textView.setTextColor(Color.WHITE);
        // The strip is a third of the height; for example, a height of 300 gives a 100 px strip at
        // the bottom.
        LayoutParams textViewLayoutParams = new LayoutParams(width, (int) ((float) height / 3f));
        textViewLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(textView, textViewLayoutParams);
        mCutout = getContext().getResources().getDrawable(R.drawable.view_background_cutout_round_edges);
        mContour = getContext().getResources().getDrawable(R.drawable.view_background_contour_round_edges);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        Drawable boundedCutout = mCutout;
        // Both drawables are resized to the measured size on every draw, so they follow the view's
        // current size.
        boundedCutout.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        Drawable boundedContour = mContour;
        boundedContour.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // The children are drawn through the callback passed along with the cutout; the contour is
        // drawn after it, so it lies on top.
        UtilDrawable.drawMultWithMask(getWidth(), getHeight(), boundedCutout,
                canvas, () -> ViewEffect.super.dispatchDraw(canvas));
        boundedContour.draw(canvas);
    }

    @Override
    public void drawDnD(Canvas canvas) {
        if (getBackground() != null) {
            getBackground().draw(canvas);
        }
        // The background is drawn first, then the whole view on top of it.
        this.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored; the stored width and height are passed to super in their
        // place.
        super.onMeasure(mWidth, mHeight);
    }

    @Override
    public boolean isDragable() {
        return false;
    }

    @Override
    public void setDraggingVisible(boolean visible) {

    }

    @Override
    public int getDnDWidth() {
        return mWidth;
    }

    @Override
    public int getDnDHeight() {
        return mHeight;
    }

    public void setEffect(String title, Bitmap bm) {
        imageView.setImageBitmap(bm);
        textView.setText(title);
    }

    /**
     * Changes only the value used by onMeasure and getDnDWidth; the layout params set in the
     * constructor keep the old width, and no new layout is requested.
     */
    public void setWidth(int width) {
        mWidth = width;
    }
}
