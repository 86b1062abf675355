/*
 * Draws a white play triangle with a black shadow over the slide show. It points right and sits 6
 * dp in from the bottom-left corner, 16 dp tall.
 */
package de.brilaro.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.concurrent.ListeningExecutorService;

/**
 * The tile of a video: a slide show of some of its frames with a play mark.
 */
public class ViewVideo extends ViewSlideShow {
    private final Paint mMark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTriangle = new Path();

    public ViewVideo(Context context, ListeningExecutorService exec) {
        super(context, exec);
        mMark.setColor(Color.WHITE);
        mMark.setShadowLayer(2f, 0, 0, Color.BLACK);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float size = UIProperties.dipToPix(16f);
        float x = UIProperties.dipToPix(6f);
        // This is the top of the triangle. If dipToPix gives 16 and 6 and the height is 100, then
        // y = 100 - 6 - 16 = 78, and the tip is at (22, 86).
        float y = getHeight() - x - size;
        // The path is rebuilt on each draw because the height can change.
        mTriangle.reset();
        mTriangle.moveTo(x, y);
        mTriangle.lineTo(x + size, y + size / 2);
        mTriangle.lineTo(x, y + size);
        mTriangle.close();
        canvas.drawPath(mTriangle, mMark);
    }
}
