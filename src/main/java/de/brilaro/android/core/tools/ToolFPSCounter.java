/*
 * Measures frames per second for an on-screen overlay. Callers call tick once per rendered frame.
 * A runnable posted to the main looper about once a second turns the tick count into an FPS figure
 * and also averages it over blocks of 5 and 10 samples. The results are written as text into a
 * shared StringBuilder, which draw splits into lines and paints at a padded position on the
 * canvas. The runnable reschedules itself, so updating starts in the constructor and continues
 * from then on.
 */
package de.brilaro.android.core.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AnimationUtils;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Overlay to show benchmark values on top of gui
 */
public class ToolFPSCounter {
    private Paint    mTextPaint;
    private Handler  mMainHandler;
    private int      mPaddingLeft;
    private int      mPaddingTop;
    private int      mTickCounter;
    private long     mMeasureTime;
    private int      secondsCounter10;
    private int      secondsCounter5;
    private float    elapsedTicks5;
    private float    elapsedTicks10;
    private float    counter5;
    private float    counter10;
    private StringBuilder mSb;

    private static final int PADDING_LEFT_DIP = 20;
    private static final int PADDING_TOP_DIP = 50;
    private static final int UPDATE_DELAY = 1000;

    public ToolFPSCounter(Context context) {
        mSb = new StringBuilder();
        mPaddingLeft = UIProperties.dipToPix(PADDING_LEFT_DIP);
        mPaddingTop = UIProperties.dipToPix(PADDING_TOP_DIP);
        mMainHandler = new Handler(Looper.getMainLooper());
        mMainHandler.postDelayed(mRunUpdateText, UPDATE_DELAY);
        mMeasureTime = AnimationUtils.currentAnimationTimeMillis();
        mTextPaint = new Paint();
        // Text size is in pixels, while the padding is converted from dip.
        mTextPaint.setTextSize(14);
        mTextPaint.setColor(Color.GREEN);
    }

    private Runnable mRunUpdateText = new Runnable() {
        @Override
        public void run() {
            long now = AnimationUtils.currentAnimationTimeMillis();
            long duration = now  - mMeasureTime;
            // The count is scaled by the real elapsed time; for example, 58 ticks over 1160 ms
            // give 58 * (1000/1160) ≈ 50. This is float division, so a zero duration yields
            // Infinity, or NaN with zero ticks, rather than an exception.
            float FPS = mTickCounter * (1000f / duration);
            mTickCounter = 0;
            mMeasureTime = now;

            counter5 += FPS;
            secondsCounter5++;
            // The counter reaches 5 on the fifth sample, at which point the summed FPS is averaged
            // and both the sum and the counter restart.
            if (secondsCounter5 > 4) {
                secondsCounter5 = 0;
                elapsedTicks5 = counter5 / 5;
                counter5 = 0;
            }

            counter10 += FPS;
            secondsCounter10++;
            if (secondsCounter10 > 9) {
                secondsCounter10 = 0;
                elapsedTicks10 = counter10 / 10;
                counter10 = 0;
            }

            mSb.setLength(0);
            mSb.append("FPS: ").append(FPS);
            // The bracketed number counts down the samples left until the next 5-sample average.
            mSb.append("\nFP5S: ").append(elapsedTicks5).append("   (" + (5 - secondsCounter5) + ")");
            mSb.append("\nFP10S: ").append(elapsedTicks10).append("   (" + (10 - secondsCounter10) + ")");

            // Reposting keeps the update loop running; each run schedules the next one.
            mMainHandler.postDelayed(mRunUpdateText, UPDATE_DELAY);
        }

    };

    /**
     * Counts one rendered frame; call once per frame.
     */
    public void tick() {
        mTickCounter++;
    }

    public void draw(Canvas canvas) {
        // Before the first update the builder is empty, so a single empty line is drawn.
        String[] lines = mSb.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Lines are stacked downward using the paint's font spacing as the line height.
            canvas.drawText(lines[i], mPaddingLeft, mPaddingTop + i * mTextPaint.getFontSpacing(), mTextPaint);
        }
    }
}
