package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;

/**
 * A thin progress line below the tool bar showing how far the current page is rendered. It is
 * hidden at 0 and when complete.
 */
public class ViewBarLoading extends View {
    private final Paint mPaint = new Paint();
    private float mProgress = 1f;

    public ViewBarLoading(Context context) {
        super(context);
        mPaint.setColor(context.getResources().getColor(R.color.action_bar));
        setWillNotDraw(false);
    }

    /**
     * @param progress 0..1
     */
    public void setProgress(float progress) {
        float p = Math.max(0f, Math.min(1f, progress));
        if (p != mProgress) {
            mProgress = p;
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), UIProperties.dipToPix(3f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgress <= 0f || mProgress >= 1f) {
            return;
        }
        canvas.drawRect(0, 0, getWidth() * mProgress, getHeight(), mPaint);
    }
}
