/*
 * A full-size layout holding a scroll view with a content column, a progress indicator and a price
 * disclaimer pinned to the bottom. The layout is inflated inside UIController.asyncViewInit,
 * attached through main.run, and mLoaded is signaled once the view fields are assigned; most
 * accessors block on mLoaded, while setWaiting defers its change with mLoaded.then. Scroll changes
 * trigger a debounced show or hide of the disclaimer, and setSnapLines connects a SnapLines
 * instance to the scroll view's scroll and touch events.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.views.scrollviews.FixedScrollView;
import de.brilaro.android.views.scrollviews.ScrollViewListenerItf;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.scrollstuff.SnapLines;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.TriggerCondition;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewChoicePageLayout extends RelativeLayout implements IParentScrollController, IAsyncLoader
{

    ViewGroup mMainLayout;
    FixedScrollView mScrollview;
    LinearLayout mContent;
    FrameLayout mContentFrame;// outer container for content (i.e. FrameLayout)
    ProgressBar mWaitingView;

    /**
     * Opened by setup once the inflated views are assigned; it is built with main::run, through
     * which work queued with then is dispatched.
     */
    TriggerCondition mLoaded = new TriggerCondition(main::run);

    HtmlTextView mDisclaimerView;
    boolean mIsHidingDisclaimerAllowed = true;

    /**
     * Each request increments the counter, and a delayed task acts only if its number is still the
     * latest.
     */
    AtomicInteger mDisclaimerShowHideSeq = new AtomicInteger(); //only the latest show/hide request is applied
    /**
     * Latest show animation, kept so that hideDisclaimer can cancel it.
     */
    TranslateAnimation mAnim;


    public ViewChoicePageLayout(@NonNull Context context)
    {
        super(context);
        setup();
    }


    private void setup()
    {
        removeAllViews();
        // If inflation throws, mLoaded is never signaled and every blocking accessor keeps
        // waiting; the finally block still restores the thread priority to normal.
        UIController.asyncViewInit(()-> {
            try {
                mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.start_scrollview_and_content, null);
                mScrollview =(FixedScrollView) mMainLayout.findViewById(R.id.scrollview);
                mContentFrame = (FrameLayout) mMainLayout.findViewById(R.id.content_frame);
                mContent = (LinearLayout) mMainLayout.findViewById(R.id.content);
                mWaitingView = (ProgressBar) mMainLayout.findViewById(R.id.waiting);
                mDisclaimerView = (HtmlTextView) LayoutInflater.from(getContext()).inflate(R.layout.start_disclaimer, null);

                mContent.setVisibility(VISIBLE);

                // Pins the disclaimer to the bottom edge of this layout, spanning its full width.
                LayoutParams p;
                p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                p.addRule(RelativeLayout.ALIGN_BOTTOM);

                // The disclaimer starts hidden, every scroll re-evaluates it, and the progress
                // indicator is shown until content is added.
                main.run(() -> {
                    addView(mMainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    addView(mDisclaimerView,p);
                    mDisclaimerView.setVisibility(GONE);
                    mScrollview.addOnScrollChangedListener((l, t, oldl, oldt) -> setDisclaimerVisibility());
                    setWaiting(true);
                });

                mLoaded.signal();
            } finally
            {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            }
        });


    }

    /**
     * Shows the progress indicator instead of the scroll view while waiting.
     * The change is applied once the layout is loaded.
     */
    public void setWaiting(boolean waiting)
    {
        mLoaded.then(()->{
            if (waiting)
            {
                mWaitingView.setVisibility(VISIBLE);
                mScrollview.setVisibility(GONE);
            } else
            {
                mWaitingView.setVisibility(GONE);
                mScrollview.setVisibility(VISIBLE);
            }
        });

    }
    public FrameLayout getOuterContentFrame() {
        mLoaded.awaitUninterruptibly();
        return mContentFrame;
    }

    /**
     * Debounced by 100 ms: scrolls at 0, 30 and 60 ms take numbers 1, 2 and 3, the first two tasks
     * return, and only the third decides at about 160 ms. The disclaimer is hidden when hiding is
     * allowed and the view is scrolled to the top or the text is empty; otherwise it is shown.
     */
    private void setDisclaimerVisibility()
    {
        mLoaded.awaitUninterruptibly();

        final int seq = mDisclaimerShowHideSeq.incrementAndGet();

        postDelayed(()->{
            if (mDisclaimerShowHideSeq.get() != seq)
                return;

            if (mIsHidingDisclaimerAllowed && (mScrollview.getScrollY() == 0 || mDisclaimerView.getText().toString().isEmpty()))
            {
                hideDisclaimer();
            } else
            {
                showDisclaimer();
            }


        },100);
    }

    /**
     * Applies the height to the inner content column rather than to this layout, and does not wait
     * for mLoaded.
     */
    @Override
    public void setMinimumHeight(int minHeight) {
        mContent.setMinimumHeight(minHeight);
    }

    /**
     * Returns 0 instead of blocking while the scroll view is not yet assigned.
     */
    public int getContentScrollY()
    {
        if (mScrollview == null)
        {
            return 0;
        }
        return mScrollview.getScrollY();
    }

    public void setDisclaimerConfig(DisclaimerConfig config, boolean allowHiding)
    {
        // A null config is ignored completely, so allowHiding is not stored either.
        if (config == null) return;
        mIsHidingDisclaimerAllowed = allowHiding;
        // Waits for loading on a forked thread; an interrupt drops the request. After the text is
        // set, visibility is re-evaluated on this view's message queue.
        Forked.fork(()->{
            try
            {
                mLoaded.await(); // don't proceed until initialization is loaded
            } catch (InterruptedException e)
            {
                return;
            }
            setDisclaimerConfig(mDisclaimerView, config);

            ViewChoicePageLayout.this.post(()->setDisclaimerVisibility());
        });

    }
    /**
     * Sets the price disclaimer text for the given config on the view and opens the price list on click,
     * unless the disclaimer type is {@link PriceDisclaimer.DisclaimerType#NONE}.
     * @param disclaimerView the view where the text should be set.
     * @param disclaimerConfig
     */
    public static void setDisclaimerConfig(final TextView disclaimerView, DisclaimerConfig disclaimerConfig) {
        // The text is computed on the calling thread, and only the view update is posted to the
        // main looper.
        if (disclaimerConfig == null) return;
        final UIController uiController = UIController.getInstance(disclaimerView.getContext());
        final String disclaimer = PriceDisclaimer.getPriceDisclaimer(uiController, disclaimerConfig.getDisclaimerType(), true);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (null != disclaimerView) {
                disclaimerView.setText(disclaimer);
                // For NONE the click listener is cleared; any other type opens the price list with
                // the configured categories.
                if (disclaimerConfig.getDisclaimerType() == PriceDisclaimer.DisclaimerType.NONE)
                    disclaimerView.setOnClickListener(null);
                else
                    disclaimerView.setOnClickListener(v -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward
                            , uiController
                            , "Coming from startscreen"
                            , disclaimerConfig.getPriceListCategoriesToShowInPriceList()
                            , disclaimerConfig.getArticleCategoryToSelectInPriceList()
                            , null));
            }
        });
    }

    /**
     * Returns if already visible; otherwise slides in from its measured height up to zero.
     */
    private void showDisclaimer() {

        this.isLoaded(); //we will definitely need that later
        if (mDisclaimerView.getVisibility() == VISIBLE)
            return;

        TranslateAnimation anim = new TranslateAnimation(0, 0, mDisclaimerView.getMeasuredHeight(), 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Adds the disclaimer's height to the bottom padding so the last items can scroll
                // out from under it.
                mContent.setPadding(mContent.getPaddingLeft(), mContent.getPaddingTop(), mContent.getPaddingRight(), mContent.getPaddingBottom() + mDisclaimerView.getHeight());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mAnim = anim;
        UIProperties.SetDefaultSettingsAnimation(anim);
        mDisclaimerView.startAnimation(anim);
        mDisclaimerView.setVisibility(VISIBLE);
    }

    /**
     * Returns if already gone; otherwise cancels a pending show animation and slides out by the
     * measured height.
     */
    private void hideDisclaimer() {
        if (mDisclaimerView.getVisibility() == GONE)
            return;

        if (mAnim != null)
        {
            mAnim.cancel();
        }
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, mDisclaimerView.getMeasuredHeight());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Takes back the height that showDisclaimer added to the bottom padding.
                mContent.setPadding(mContent.getPaddingLeft(), mContent.getPaddingTop(), mContent.getPaddingRight(), mContent.getPaddingBottom() - mDisclaimerView.getHeight());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        UIProperties.SetDefaultSettingsAnimation(anim);
        mDisclaimerView.startAnimation(anim);
        // The view is marked GONE right after its slide-out animation starts.
        mDisclaimerView.setVisibility(GONE);
    }

    public ViewGroup getContent()
    {
        mLoaded.awaitUninterruptibly();
        return mContent;
    }

    public ViewGroup getScrollview()
    {
        mLoaded.awaitUninterruptibly();
        return mScrollview;
    }

    public void addDecorView(View v, FrameLayout.LayoutParams lp)
    {
        mLoaded.awaitUninterruptibly();
        mContentFrame.addView(v, lp);

    }

    /**
     * Leaves the waiting state before blocking on mLoaded.
     */
    public void addViewToContent(View v, ViewGroup.LayoutParams lp)
    {
        setWaiting(false);

        mLoaded.awaitUninterruptibly();

        // Margin params are rebuilt as LinearLayout params, keeping their margins, to match the
        // content column; other params are passed on unchanged.
        if (lp instanceof MarginLayoutParams) {
            lp = new LinearLayout.LayoutParams((MarginLayoutParams) lp);
        }
        mContent.addView(v,lp);

    }

    @Override
    public void isLoaded()
    {
        mLoaded.awaitUninterruptibly();
    }

    @Override
    public void scrollToPosition(int scrollXPosition, int scrollYPosition, boolean animated)
    {
        // Animates the two scroll properties in parallel for 500 ms; otherwise jumps at once.
        if (animated) {
            ObjectAnimator.ofInt(mScrollview , "scrollY",scrollYPosition).setDuration(500).start();
            ObjectAnimator.ofInt(mScrollview , "scrollX",scrollXPosition).setDuration(500).start();
        } else {
            mScrollview.scrollTo(scrollXPosition, scrollYPosition);
        }

    }

    /**
     * Blocks until loading is done, then snaps along the vertical axis (1). Each call adds another
     * scroll listener but replaces the touch listener; onTouch returns false, so the scroll view
     * still handles the touch itself.
     */
    public void setSnapLines(SnapLines.SnapLineProvider snapLineProvider)
    {
        this.isLoaded(); //we will definitely need that later
        final SnapLines snapLines = new SnapLines(mScrollview, 1 /* vertical axis */, snapLineProvider);
        mScrollview.addOnScrollChangedListener(new ScrollViewListenerItf.ScrollChangedListener()
        {
            @Override
            public void onScrollChanged(int dx, int dy, int ox, int oy)
            {
                snapLines.onScroll(dx, dy, ox, oy);
            }
        });
        mScrollview.setOnTouchListener(( v,  e)->{return snapLines.onTouch(v,e);});
    }

    /**
     * The visibility checker follows the window attach and detach of this layout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mVisibilityChecker.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mVisibilityChecker.onDetachedFromWindow();
    }

    /**
     * Reported visibility shows the content column or makes it invisible while it keeps its layout
     * space.
     */
    VisibilityChecker mVisibilityChecker = new VisibilityChecker(this)
    {
        @Override
        protected boolean runVisibilityCheck()
        {
            return false;
        }

        @Override
        protected void onVisibilityChanged(boolean visible)
        {
            mContent.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    };

}
