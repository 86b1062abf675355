/*
 * Builds a header frame pinned to the top and a footer frame pinned to the bottom inside a task
 * passed to UIController.asyncViewInit. Two conditions track that work: mLoaded once both frames
 * exist and mViewsAdded once they are attached as children. The setters and getters block on
 * mLoaded, so they may be called before construction finishes. onMeasure splits the height between
 * header and footer by orientation-dependent fractions only after mViewsAdded. post is overridden
 * to hand work to main.run, and the attach step relies on it.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.utils.UtilAnimation;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.SimpleCondition;

/**
 * A Frame Layout which provides a header and a footer slot.
 * <p>
 * Both are created asynchronously.
 */
public class ViewHeaderFooter extends FrameLayout implements IAsyncLoader {

    /**
     * Signaled as soon as mHeader and mFooter are assigned; every accessor and isLoaded waits on
     * it uninterruptibly.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    /**
     * Signaled after both frames are added as children; until then onMeasure falls back to plain
     * FrameLayout measurement.
     */
    SimpleCondition mViewsAdded = new SimpleCondition();
    ViewGroup mHeader;
    ViewGroup mFooter;

    /**
     * Fractions of the measured size given to the footer; the header gets the rest of the height.
     * For example, portrait 1000×2000 gives a footer of 1000×600 and a header 1400 tall, while
     * landscape 2000×1000 gives a footer of 1200×200 and a header 800 tall.
     */
    float mFooterPercentHeightLandscape = 0.2f;
    float mFooterPercentHeightPortrait = 0.3f;
    float mFooterPercentWidthLandscape = 0.6f;
    float mFooterPercentWidthPortrait = 1f;

    public ViewHeaderFooter(@NonNull Context context, @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public ViewHeaderFooter(@NonNull Context context) {
        this(context, null);
    }

    public ViewHeaderFooter(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setup() {
        // Drops any existing children so that header and footer are the only ones.
        removeAllViews();
        UIController.asyncViewInit(() -> {
            mHeader = new FrameLayout(getContext());
            FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            headerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            mFooter = new FrameLayout(getContext());
            FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            footerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // Attaching goes through the overridden post, so it runs via main.run. mLoaded is
            // signaled without waiting for it, so content can be set into a frame that is not yet
            // attached.
            post(() -> {
                addView(mHeader, headerParams);
                addView(mFooter, footerParams);
                mViewsAdded.signal();
            });
            mLoaded.signal();
        });
    }

    /**
     * Blocks until the frames exist, then replaces whatever the header held.
     */
    public void setHeader(View view) {
        mLoaded.awaitUninterruptibly();
        mHeader.removeAllViews();
        mHeader.addView(view);
    }

    /**
     * Besides replacing the content, gives the footer frame a white background, forces the new
     * view visible and runs the appearance animation.
     */
    public void setFooter(View view) {
        mLoaded.awaitUninterruptibly();
        mFooter.removeAllViews();
        mFooter.addView(view);
        mFooter.setBackgroundColor(Color.WHITE);
        view.setVisibility(View.VISIBLE);
        UtilAnimation.animateAppearance(view);
    }

    public ViewGroup getFooterFrame() {
        mLoaded.awaitUninterruptibly();
        return mFooter;
    }

    public ViewGroup getHeaderFrame() {
        mLoaded.awaitUninterruptibly();
        return mHeader;
    }

    /**
     * Both children are measured EXACTLY: the header keeps the parent's width spec and gets height
     * × (1 − percentH), and the footer gets width × percentW by height × percentH. The view takes
     * the spec sizes whatever their mode.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mViewsAdded.isSignaled()) {
            int wh = MeasureSpec.getSize(heightMeasureSpec);
            int ww = MeasureSpec.getSize(widthMeasureSpec);
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            float percentH = landscape ?
                    mFooterPercentHeightLandscape :
                    mFooterPercentHeightPortrait;
            float percentW = landscape ?
                    mFooterPercentWidthLandscape :
                    mFooterPercentWidthPortrait;

            mHeader.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int) (wh * (1f - percentH)),
                            MeasureSpec.EXACTLY));

            mFooter.measure(MeasureSpec.makeMeasureSpec((int) (ww * percentW),
                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (wh * percentH),
                            MeasureSpec.EXACTLY));

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), wh);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Despite the void return, this is a blocking wait that returns once the frames have been
     * created.
     */
    @Override
    public void isLoaded() {
        mLoaded.awaitUninterruptibly();
    }

    @Override
    public boolean post(Runnable runnable) {
        main.run(runnable);
        return true;
    }
}
