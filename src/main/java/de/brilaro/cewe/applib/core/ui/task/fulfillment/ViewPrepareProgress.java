/*
 * Shows order-fulfillment progress as a RelativeLayout: a centered spinner until the first preview
 * arrives, then preview bitmaps that slide in from the right while the previous one slides out to
 * the left, with a progress bar and status text. onProgress drives the view. In the PREPARE stage
 * it shows either the video overlay (ViewVideoProgress) or the prepare message. In the UPLOAD
 * stage it maps progress to a preview group, and on each group change it fetches the next bitmap
 * on mPreviewaExec and passes it to displayCurrentPreview on the main thread. Previews that arrive
 * during a slide wait in mPendingBitmaps and play in turn from the in-animation's end callback,
 * under the instance monitor, which also guards mAnimationFinished and the runnable stored by
 * setOnUploadAnimationFinishedRunnable.
 */
package de.brilaro.cewe.applib.core.ui.task.fulfillment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilaro.wdg.IBitmap;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewPrepareProgress extends RelativeLayout {
    /**
     * Runs after the upload ends and no previews are left to animate; the in-animation callback
     * clears it after running it.
     */
    private Runnable mUploadAnimationFinished;
    private UIController mController;
    private FrameLayout mAnimOuterFrame;
    private FrameLayout mPreviewContentLayout;
    private PPE_Fulfillment mPPEFulfillment;
    /**
     * Animations of the slide now running; displayCurrentPreview checks whether the out animation
     * has ended to decide between animating and queueing.
     */
    private Animation mCurrentInAnimation, mCurrentOutAnimation;
    /**
     * The preview on screen or sliding in; every animateNextPreview call replaces it with a new
     * ViewImage and slides the old one out.
     */
    private ViewImage mCurrentGroupPreview;
    /**
     * Spinner centered in the layout, hidden once the first preview is animated.
     */
    private ProgressBar mPrepareProgress;
    private ProgressBar mProgressBar;
    // Animation Handling
    private List<Pair<IBitmap, String>> mPendingBitmaps;
    private TextView mProductDescription;
    private TextView mProgressDescription;
    private int mLastArticleId;
    /**
     * Upload preview group last requested; starting at -1 makes the first UPLOAD progress always
     * fetch a bitmap, since the computed groups are positive.
     */
    private int mLastShownUploadGroup;
    private boolean mShowProductDescription;
    /**
     * One-thread executor on which getNextBitmapWithProjectId runs, so bitmap loading stays off
     * the main thread.
     */
    ExecutorService mPreviewaExec = Exec.newFixedThreadPool(1, getClass().getName(), 1);
    private String mPrepareMessage;
    private String mUploadMessage;
    private String mCurrentPrjId;
    /**
     * Set to true when an in-animation ends with nothing queued, and to false when it starts a
     * queued one; setOnUploadAnimationFinishedRunnable reads it to run its runnable at once.
     */
    private boolean mAnimationFinished;
    private ViewVideoProgress mVideoProgress;

    public ViewPrepareProgress(UIController controller, PPE_Fulfillment ppe, boolean showProductDescription) {
        super(controller.getContext());
        this.mPPEFulfillment = ppe;
        this.mController = controller;
        this.mShowProductDescription = showProductDescription;
        this.mPendingBitmaps = new ArrayList<>();
        this.mLastShownUploadGroup = -1;
        this.mPrepareMessage = getContext().getString(R.string.ec_summary_check);
        this.mUploadMessage = getContext().getString(R.string.ec_upload_order_process);

        final int padding = UIProperties.GetPadding();
        // With a product description the standard margin spaces the elements; without one, a fixed
        // 40dp gap separates the preview frame and the progress bar.
        int margin = showProductDescription
                ? UIProperties.GetMargin()
                : UIProperties.dipToPix(40);

        // preview image view
        this.mPreviewContentLayout = new FrameLayout(getContext());
        this.mAnimOuterFrame = new FrameLayout(getContext());
        this.mCurrentGroupPreview = new ViewImage(getContext());
        this.mCurrentGroupPreview.setMaxSize(ppe.getPreviewWidth(), ppe.getPreviewHeight());
        mCurrentGroupPreview.setId(9999);
        // mAnimOuterFrame's id anchors the progress bar's BELOW rule in the layout without a
        // description, so it must be set before that rule is added.
        mAnimOuterFrame.setId(9998);
        // This first preview holds no bitmap; the first animateNextPreview slides it out as the
        // first real preview slides in.
        addPreview(this.mCurrentGroupPreview);

        this.mPrepareProgress = new ProgressBar(getContext());
        LayoutParams prepareProgressParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        prepareProgressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mPrepareProgress, prepareProgressParam);

        if (showProductDescription) {
            // product description
            this.mProductDescription = new TextView(getContext());
            mProductDescription.setPadding(padding, padding, padding, padding);

            mProductDescription.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(15, 12, 9));
            mProductDescription.setId(R.id.prepare_product_description);
            LayoutParams productTitleLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            productTitleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            productTitleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            productTitleLayout.setMargins(0, margin, 0, 0);
            addView(mProductDescription, productTitleLayout);
        }
        // The video overlay is centered and stays GONE until startVideoProgress shows it.
        mVideoProgress = new ViewVideoProgress(getContext(), mController.getGraphicsForEngines());
        mVideoProgress.setId(R.id.video_progress);
        LayoutParams videoProgressLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoProgressLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mVideoProgress, videoProgressLayout);
        mVideoProgress.setVisibility(GONE);

        // upload progress text
        this.mProgressDescription = new TextView(getContext());
        mProgressDescription.setText("");
        // The id is set before the progress bar's ABOVE rule reads it, even though this view is
        // added to the layout later.
        mProgressDescription.setId(R.id.prepare_progress_description);
        mProgressDescription.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(11, 8.5f, 7));
        mProgressDescription.setPadding(padding, 0, padding, UIProperties.GetMarginMin());
        mProgressDescription.setGravity(Gravity.CENTER);

        // progress bar itself
        this.mProgressBar = (ProgressBar) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.progress_bar_fulfillment, null);
        // INVISIBLE rather than GONE keeps the bar's space, so views placed relative to it don't
        // move when it appears.
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setId(R.id.prepare_progress_bar);

        // progress bar itself
        LayoutParams progressParam = new LayoutParams(controller.getWidth() / 2, UIProperties.dipToPix(4));
        progressParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // With a description, the bar sits just above the bottom-aligned progress text; without
        // one, it hangs below the preview frame.
        if (showProductDescription) {
            progressParam.setMargins(0, 0, 0, margin);
            progressParam.addRule(RelativeLayout.ABOVE, this.mProgressDescription.getId());
        } else {
            progressParam.setMargins(0, margin, 0, 0);
            progressParam.addRule(RelativeLayout.BELOW, mAnimOuterFrame.getId());
        }
        addView(mProgressBar, progressParam);

        // progress description
        LayoutParams progressDescParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressDescParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (showProductDescription) {
            progressDescParam.setMargins(0, 0, 0, margin);
            progressDescParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            // Without a description the text follows 30dp below the bar instead of sitting at the
            // bottom edge.
            progressDescParam.setMargins(0, UIProperties.dipToPix(30), 0, 0);
            progressDescParam.addRule(RelativeLayout.BELOW, mProgressBar.getId());
        }
        addView(mProgressDescription, progressDescParam);


        // Holds the preview container. With a description it sits between the description and the
        // progress bar; without one it is as tall as the largest preview with its margins, above the progress bar.
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, showProductDescription ? LayoutParams.MATCH_PARENT : ppe.getPreviewHeight() + 2 * UIProperties.GetMargin());
        if (showProductDescription) {
            param.addRule(RelativeLayout.ABOVE, mProgressBar.getId());
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
            param.addRule(RelativeLayout.BELOW, mProductDescription.getId());
        } else {
            param.addRule(RelativeLayout.ALIGN_TOP);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        addView(mAnimOuterFrame, param);
        // The preview container fills the frame's width and is centered with a margin above and
        // below, so previews stacked in it slide across the full width.
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        previewParams.gravity = Gravity.CENTER;
        previewParams.topMargin = previewParams.bottomMargin = UIProperties.GetMargin();
        mAnimOuterFrame.addView(mPreviewContentLayout, previewParams);
    }

    /**
     * Only later onProgress calls use the new texts; text already on screen is unchanged.
     */
    public void setStatusMessages(String prepare, String upload) {
        mPrepareMessage = prepare;
        mUploadMessage = upload;
    }

    /**
     * Decodes the video's thumbnail from the project's data source pool and shows the overlay over
     * the dimmed preview.
     */
    public void startVideoProgress(String prjID, Id videoID) {
        DataSourcePool pool = mPPEFulfillment.getProjectDatasourcePool(prjID);
        mVideoProgress.setVideoBitmap(pool, videoID);
        showVideoProgress();
    }

    public void updateProgressText(String txt) {
        this.mProgressDescription.setText(txt);
    }

    /**
     * Scales the progress value by 100 and truncates, e.g. 0.376 becomes 37.
     */
    public void setProgress(float progress) {
        this.mProgressBar.setProgress((int) (progress * 100));
    }

    public void setVideoProgress(float progress) {
        mVideoProgress.setProgress(progress);
    }

    /**
     * Dims the current preview to 30% opacity and raises the overlay above its siblings so it
     * draws on top.
     */
    private void showVideoProgress() {
        mVideoProgress.setVisibility(VISIBLE);
        mCurrentGroupPreview.setAlpha(0.3f);
        mVideoProgress.bringToFront();
    }

    /**
     * Does nothing unless the overlay is visible; afterwards the overlay is INVISIBLE, not GONE as
     * at start, and the preview's full opacity is restored.
     */
    private void hideVideoProgress() {
        if (mVideoProgress.getVisibility() == VISIBLE) {
            mVideoProgress.setVisibility(INVISIBLE);
            mCurrentGroupPreview.setAlpha(1.0f);
        }
    }


    /**
     * Synchronized with the in-animation callback, which removes from the same queue. Before the
     * first slide mCurrentOutAnimation is null, so the preview animates at once. The
     * non-empty-queue check keeps order: once the out animation has ended, a new bitmap still may
     * not jump ahead of bitmaps already waiting.
     */
    public synchronized void displayCurrentPreview(final IBitmap data, final String description) {
        // check if we get called before the animation is finished
        if (this.mCurrentOutAnimation != null && (!this.mCurrentOutAnimation.hasEnded() || this.mPendingBitmaps.size() != 0)) {
            // if it did, than we push the current data (bitmap and product description) to a pending list
            // the bitmaps will get animated on each animation end again
            this.mPendingBitmaps.add(new Pair<IBitmap, String>(data, description));
            return;
        }
        this.animateNextPreview(data, description);
    }

    /**
     * Starts one slide. The current preview gets an out animation that removes it and destroys its
     * bitmap when done. A new preview for data gets an in animation whose end either starts the
     * next queued preview or marks the animations finished and may run the upload-finished
     * runnable. Both animations start together.
     */
    private void animateNextPreview(final IBitmap data, final String description) {

        if (this.mShowProductDescription) {
            this.mProductDescription.setText(description);
        }
        if (this.mPrepareProgress.getVisibility() == VISIBLE)
            this.mPrepareProgress.setVisibility(GONE);

        if (mProgressBar != null && this.mProgressBar.getVisibility() != View.VISIBLE) {
            this.mProgressBar.setVisibility(View.VISIBLE);
        }

        final ViewImage imageOut = this.mCurrentGroupPreview;
        // Moves from x 0 to minus getRight(), e.g. 1080 px left when getRight() is 1080, taking
        // the old preview off the left edge.
        this.mCurrentOutAnimation = new TranslateAnimation(0, -this.getRight(), 0, 0);
        this.mCurrentOutAnimation.setDuration(UIProperties.GetAnimationDuration());
        this.mCurrentOutAnimation.setInterpolator(UIProperties.GetAnimationInterpolator());
        this.mCurrentOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleanup is posted through the controller instead of running inside the listener,
                // which Android calls during the draw pass.
                mController.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is detached from the view before destroy, so the view that is
                        // being removed no longer holds the freed bitmap.
                        IBitmap old = imageOut.getBitmapAndNullIt();
                        if (old != null) {
                            old.destroy();
                        }
                        mPreviewContentLayout.removeView(imageOut);

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageOut.setAnimation(this.mCurrentOutAnimation);

        // Mirror of the out animation: the new preview starts getRight() pixels to the right and
        // ends at x 0.
        this.mCurrentInAnimation = new TranslateAnimation(this.getRight(), 0, 0, 0);
        this.mCurrentInAnimation.setDuration(UIProperties.GetAnimationDuration());
        this.mCurrentInAnimation.setInterpolator(UIProperties.GetAnimationInterpolator());
        this.mCurrentInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mController.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same monitor as displayCurrentPreview, so an enqueue on another thread
                        // cannot interleave with this dequeue and the flag update.
                        synchronized (ViewPrepareProgress.this) {
                            // Each in-animation end starts the next queued preview, so three
                            // queued bitmaps play as three more slides, one after another, oldest
                            // first.
                            if (mPendingBitmaps.size() > 0) {
                                mAnimationFinished = false;
                                Pair<IBitmap, String> data = mPendingBitmaps.remove(0);
                                animateNextPreview(data.first, data.second);
                            } else {
                                mAnimationFinished = true;
                            }

                            // we need a seperate if-loop for the upload finished animation, because
                            // if we leave it in the one above it will never be executed the last
                            // time (since everything gets removed from the list then
                            if (mPendingBitmaps.size() == 0 && mUploadAnimationFinished != null) {
                                // The runnable runs through a main-thread Task, and an error
                                // result from it is logged as a warning.
                                Task.create(Exec.inMain(), () -> {
                                    mUploadAnimationFinished.run();
                                    mUploadAnimationFinished = null;
                                    return Result.noValue();
                                }).whenDone(Exec.inMain(), r -> {
                                    if (r.hasErr()) {
                                        Logger l = LoggerFactory.getLogger(ViewPrepareProgress.class);
                                        l.warn("failed to show finished Order Dialog", r.getErr().asException());
                                    }

                                    return Result.noValue();
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The new preview reuses id 9999, so for the length of the slide two views with that id
        // sit in mPreviewContentLayout.
        this.mCurrentGroupPreview = new ViewImage(getContext());
        this.mCurrentGroupPreview.setId(9999);
        Drawable background = mController.getDefaultBackgroundDrawable();
        if (background != null) {
            mCurrentGroupPreview.setBackgroundDrawable(background);
        }
        // Sizes come from mPPEFulfillment's current preview dimensions, not from the height that
        // onMeasure clamps.
        this.mCurrentGroupPreview.setMaxSize(mPPEFulfillment.getPreviewWidth(), mPPEFulfillment.getPreviewHeight());
        this.mCurrentGroupPreview.setAnimation(this.mCurrentInAnimation);
        this.mCurrentGroupPreview.setBitmap(data);
        addPreview(this.mCurrentGroupPreview);
        // The new preview was added on top, so the overlay is raised again to stay visible during
        // video progress.
        mVideoProgress.bringToFront();
        // start the in (and out) animation
        this.mCurrentInAnimation.start();
        this.mCurrentOutAnimation.start();

    }

    /**
     * Adds a preview to the shared container, full width and centered; several previews overlap
     * there while a slide runs.
     */
    void addPreview(View child) {
        FrameLayout.LayoutParams previewLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        previewLayout.gravity = Gravity.CENTER;
        mPreviewContentLayout.addView(child, previewLayout);
    }

    /**
     * After each measure pass, recalculates preview sizes and limits the current preview's height
     * to the frame's measured height, e.g. a 600 px frame and an 800 px preview height give 600.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mCurrentGroupPreview != null && mPPEFulfillment != null) {
            mPPEFulfillment.recalculateSize();
            mCurrentGroupPreview.setMaxSize(mPPEFulfillment.getPreviewWidth(), Math.min(mAnimOuterFrame.getMeasuredHeight(), mPPEFulfillment.getPreviewHeight()));
        }
    }

    /**
     * Set the runnable which gets executed when the Upload and the currently
     * running Animation are finished.
     */
    public void setOnUploadAnimationFinishedRunnable(Runnable mUploadAnimationFinished) {
        LoggerFactory.getLogger(ViewPrepareProgress.class).debug("#1234 Finished Upload, now waiting for Animations to end");
        synchronized (this) {
            // If the last in-animation ended with nothing queued, the runnable runs at once on the
            // calling thread; otherwise it is stored, replacing any runnable already stored, and
            // runs from the in-animation callback.
            if (mAnimationFinished) {
                mUploadAnimationFinished.run();
                LoggerFactory.getLogger(ViewPrepareProgress.class).debug("#1234 Showing dialog from setting Runnable");
            } else {
                this.mUploadAnimationFinished = mUploadAnimationFinished;
            }

        }
    }

    /**
     * Update the progressbar and the progress text
     */
    public void onProgress(XTCIFulfillmentProcessor.FulfillmentProgress progress, XTCIFulfillmentProcessor.FulfillmentProgress lastProgress) {
        // Only PREPARE and UPLOAD change the view; any other stage leaves it untouched.
        switch (progress.getCurrentStage()) {
            case PREPARE:
                if (progress instanceof XTCIFulfillmentProcessor.VideoProducerProgress) {
                    // The overlay is rebuilt only when the video changes: either the previous
                    // progress was not video progress or its URI differs. This decodes each
                    // video's thumbnail once.
                    if (!
                            (lastProgress instanceof XTCIFulfillmentProcessor.VideoProducerProgress)
                            || !((XTCIFulfillmentProcessor.VideoProducerProgress) progress).getVideoUri()
                            .equals(((XTCIFulfillmentProcessor.VideoProducerProgress) lastProgress).getVideoUri())) {

                        startVideoProgress(((XTCIFulfillmentProcessor.VideoProducerProgress) progress).getPrjId(),
                                ((XTCIFulfillmentProcessor.VideoProducerProgress) progress).getVideoUri());
                    }
                    // Video progress is a percentage here; 100 hides the overlay and switches back
                    // to the prepare message.
                    if (progress.getProgress() == 100.0f) {
                        hideVideoProgress();
                        updateProgressText(mPrepareMessage);
                    } else {
                        setVideoProgress(progress.getProgress());
                        // Shows the percentage truncated to an int, e.g. 42.7 becomes 42.
                        updateProgressText(getContext().getString(R.string.ordering_stage_video_optimized, (int) progress.getProgress()));
                    }
                } else {
                    hideVideoProgress();
                    updateProgressText(mPrepareMessage);
                    setProgress(progress.getProgress());
                }

                break;
            case UPLOAD:
                float progressOfUpload = (progress.getProgress() * 100);
                progressOfUpload = (progressOfUpload - 50) * 100 / 50;
                // Upload fills the top half of the fraction range. For example, p=0.75 gives 75,
                // rescaled to (75-50)*100/50=50; with 4 persisted previews that is 50/25=2, plus 1
                // gives group 3. Below half the value is negative and the int cast truncates
                // toward zero, so p=0.45 gives -10/25=-0.4, then 0, then group 1. A count of 0
                // makes the divisor infinite, so the group stays 1.
                int currentPreviewGroup = (int) (progressOfUpload / (100f / mPPEFulfillment.getPersistedPreviewCount())) + 1;
                if (mLastShownUploadGroup != currentPreviewGroup) {
                    // Loads the next bitmap off the main thread; only a successful result is
                    // shown, on the main thread, through displayCurrentPreview.
                    Task.create(mPreviewaExec, () -> {
                        return Result.ok(mPPEFulfillment.getNextBitmapWithProjectId());

                    }).whenDone(Exec.inMain(), r -> {
                        if (r.isOk()) {
                            displayCurrentPreview(r.get().first, r.get().second);

                        }
                        return Result.none();
                    });
                    // Set at request time rather than when the bitmap arrives, so further progress
                    // in the same group starts no second fetch.
                    mLastShownUploadGroup = currentPreviewGroup;
                }
                updateProgressText(mUploadMessage);
                // The bar takes the raw fraction, so it covers the whole 0 to 1 range while
                // preview groups use only the upper half.
                setProgress(progress.getProgress());

                break;
        }

    }
}
