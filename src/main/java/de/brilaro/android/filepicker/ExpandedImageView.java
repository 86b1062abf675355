package de.brilaro.android.filepicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilaro.wdg.Color;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.bitmap.BitmapLookAndFeelFactory;
import com.brilaro.wdg.bitmap.StandardBitmapLoader;
import com.brilaro.wdg.bitmap.VideoCreatorQueue;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.android.views.FrameGetter.FramesFromVideo;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewSlideShow;
import de.brilaro.wdg.android.AndroidBitmap;

import std.Err;
import std.Lang;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

/**
 * Shows a zoomed image within this root view. Normally mapped and controlled by the
 * UIController.
 */
@TargetApi(14)
public class ExpandedImageView extends ViewGroup {

    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;
    private Rect mStartBounds = new Rect();
    private Rect mFinalBounds = new Rect();
    private float mStartScale = 0;
    private Task<ViewSlideShow.FrameGetter.Frame> mDecodeFullFrameTask;
    private Task<ViewSlideShow.FrameGetter.Frame> mDecodeSmallFrameTask;
    private View mThumbView;
    private UIController mController;
    private ViewImage2 mImageView;
    private ViewImage2 mPreviewImage;
    private ImageView mImageViewForDrawables;
    private ViewGroup mCenterLayout;
    private LinearLayout mBackground;
    private boolean mIsZoomed = false;
    private boolean mClickToCloseEnabled = true;
    private FloatingActionButton mViewActionBtn;
    private String mCurrentId = "";
    private Task previewTask = null;
    private  Runnable mOnConfigurationChanged = null;

    /**
     * Default constructor
     * @param controller controller for the view
     */
    public ExpandedImageView(UIController controller){
        super(controller.getContext());
        mController = controller;
        mShortAnimationDuration = mController.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mImageViewForDrawables = new ImageView(mController.getContext());
        mImageViewForDrawables.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageView = new ViewImage2(mController.getContext());
        // The full image shows error and loading states in color 0; the preview uses its own
        // colors.
        mImageView.setErrorColor(0);
        mImageView.setLoadingColor(0);
        mImageView.setScaleTypeFitInsideAndFill(0);

        mPreviewImage = new ViewImage2(mController.getContext());
        mPreviewImage.setErrorColor(0xFF0000FF);
        mPreviewImage.setLoadingColor(0xFF0000FF);
        mPreviewImage.setScaleTypeFitInsideAndFill(0xFF0000FF);

        mCenterLayout = new ViewGroup(mController.getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // Centers the preview and full image vertically. Both are measured EXACTLY at the
                // layout height, so the offset is 0 when the layout keeps its measured height.
                int offset = (b - t - mPreviewImage.getMeasuredHeight())/2;

                mImageViewForDrawables.layout(l + mImageViewForDrawables.getPaddingLeft(),
                        t + mImageViewForDrawables.getPaddingTop(),
                        r - mImageViewForDrawables.getPaddingRight(),
                        b - mImageViewForDrawables.getPaddingBottom());

                mPreviewImage.layout(l, t+offset, r, b+offset);

                mImageView.layout(l, t+offset, r, b+offset);
            }

            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                if(mOnConfigurationChanged != null){
                    mOnConfigurationChanged.run();
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width= MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);

                int widthSpec = MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY);

                int heightSpec = MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY);
                mPreviewImage.measure(widthSpec, heightSpec);
                mImageView.measure(widthSpec, heightSpec);

                // The drawable view is measured without its padding and laid out inset by the same
                // padding. Example: width 1080 with 20 + 20 padding gives 1040.
                int widthSpecInnerImage = MeasureSpec.makeMeasureSpec(width - (mImageViewForDrawables.getPaddingRight()+mImageViewForDrawables.getPaddingLeft()),
                        MeasureSpec.EXACTLY);

                int heightSpecInnerImage = MeasureSpec.makeMeasureSpec(height - (mImageViewForDrawables.getPaddingTop()+mImageViewForDrawables.getPaddingBottom()),
                        MeasureSpec.EXACTLY);

                mImageViewForDrawables.measure(widthSpecInnerImage, heightSpecInnerImage);
                setMeasuredDimension(width,height);
            }
        };

        // Children draw in add order: drawable view at the bottom, then preview, then full image,
        // so the full image covers the preview once loaded.
        mCenterLayout.addView(mImageViewForDrawables,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(mPreviewImage,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCenterLayout.addView(mImageView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A tap on the image area closes only while click-to-close is enabled (the default).
        mCenterLayout.setOnClickListener(view -> {if(mClickToCloseEnabled) closeZoomedImage();});

        setVisibility(View.GONE);
        mBackground = new LinearLayout(mController.getContext());
        mBackground.setBackgroundColor(Color.argb(255, 0x00, 0x00, 0x00));
        // The background starts transparent and fades in with the opening animation. setAlpha
        // needs API 11.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            mBackground.setAlpha(0);
        }

        // Background first so it draws behind the image; the action button is added last so it
        // stays on top.
        addView(mBackground,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mCenterLayout,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewActionBtn = new FloatingActionButton(mController.getContext());
        mViewActionBtn.setVisibility(View.GONE);
        mViewActionBtn.setImageDrawable(ContextCompat.getDrawable(mController.getContext(),R.drawable.ic_arrow_forward_white_24dp));
        addView(mViewActionBtn);
    }

    /**
     * Sets the color for the background
     * @param color final used color
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackground.setBackgroundColor(color);
    }

    /**
     *
     * Sets a resource for the background
     * @param resId resource
     */
    @Override
    public void setBackgroundResource(@DrawableRes int resId) {
        mBackground.setBackgroundResource(resId);
    }

    /**
     * Adds a padding to the zoom view
     * @param left  padding left
     * @param top   padding top
     * @param right padding right
     * @param bottom padding bottom
     */
    public void setImagePadding(int left, int top, int right, int bottom){
        mImageViewForDrawables.setPadding(left,top,right,bottom);
        mPreviewImage.setPadding(left,top,right,bottom);
        mImageView.setPadding(left,top,right,bottom);
    }

    public void setClickToCloseEnabled(boolean click_to_close){
        mClickToCloseEnabled = click_to_close;
    }

    public void setActionButtonVisibility(int visibility){
        mViewActionBtn.setVisibility(visibility);
    }

    /**
     * Sets the Color of the button background
     * @param colorRes  Resource color
     */
    public void setColorActionButton(@ColorRes int colorRes){
        mViewActionBtn.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(mController.getContext(),colorRes)));
    }

    /**
     * -1 marks "no pair set". setActionButtonEnabled only retints when the matching color was
     * given through setColorActionButton(int, int).
     */
    private int mColorEnabled = -1;
    private int mColorDisabled = -1;
    public void setColorActionButton(@ColorRes int enabled, @ColorRes int disabled){
        mColorEnabled = enabled;
        mColorDisabled = disabled;
        mViewActionBtn.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(mController.getContext(),enabled)));
    }

    /**
     * Exchange the default icons of the button
     * @param iconResourse  Drawable
     */
    public void setIconActionButton(@DrawableRes int iconResourse){
        mViewActionBtn.setImageDrawable(ContextCompat.getDrawable(mController.getContext(),iconResourse));
    }

    /**
     * Set a new OnClickListener for the Button
     * @param listener  Callback
     */
    public void setOnClickActionButton(OnClickListener listener){
        mViewActionBtn.setOnClickListener(listener);
    }

    /**
     * adds a logic between enabled and disabled, depends on the colors, which have been defined with setColorActionButton(int,int)
     * @param enabled   enabled / disabled
     */
    public void setActionButtonEnabled(boolean enabled){
        mViewActionBtn.setEnabled(enabled);
        if(!enabled && mColorDisabled != -1){
            // Uses the single-color overload, so the stored enabled/disabled pair is kept.
            setColorActionButton(mColorDisabled);
        }else if(enabled && mColorEnabled != -1){
            setColorActionButton(mColorEnabled);
        }
    }

    /**
     * Used to set the visibility flags of the FAB
     * @return current state
     */
    public boolean isZoomed(){
        return mIsZoomed;
    }

    /**
     * Scale the image out of the given thumbView
     * @param thumbnailView
     * @param id
     * @param frame
     */
    public void zoomImageFromThumb(final View thumbnailView, final Id id, final int frame) {
        // Ignore the request while an image is already zoomed.
        if(mIsZoomed){
            return;
        }
        bringToFront();
        mIsZoomed = true;
        mThumbView = thumbnailView;

        // The cache is set before any load below uses the DSP.
        SourceManager.getDSP().setCache(VFS.getCache());
        loadOrReloadImages(id,frame,null,new Runnable() {
            @Override
            public void run() {
                startZoom(thumbnailView,id.toString());
            }
        });
        // Rebuilds images after a configuration change. It passes no callback, so no second zoom
        // animation runs. mCenterLayout's onConfigurationChanged invokes it.
        mOnConfigurationChanged = () ->{
            loadOrReloadImages(id,frame,null,null);
        };
    }

    /**
     * Scale the image out of the given thumbView
     * @param thumbnailView
     * @param drawable
     */
    public void zoomImageFromThumb(final View thumbnailView, final Drawable drawable) {
        // Ignore the request while an image is already zoomed.
        if(mIsZoomed){
            return;
        }
        bringToFront();
        mIsZoomed = true;
        mThumbView = thumbnailView;

        SourceManager.getDSP().setCache(VFS.getCache());
        loadOrReloadImages(null,-1,drawable,new Runnable() {
            @Override
            public void run() {
                // The key must be built the same way as in loadOrReloadImages (hashCode as a
                // string), or startZoom finds no match and the zoom never starts.
                startZoom(thumbnailView,""+drawable.hashCode());
            }
        });
        mOnConfigurationChanged = () ->{
            loadOrReloadImages(null,-1,drawable,null);
        };
    }

    /**
     * Loads the preview and full image depending on the id or drawable set
     * @param id
     * @param frame
     * @param drawable
     * @param onPreviewCreated
     */
    private void loadOrReloadImages(Id id, int frame, Drawable drawable, Runnable onPreviewCreated){
        // frame -1 means "not a video". A frame given with a null id loads nothing and never runs
        // onPreviewCreated, so no zoom starts.
        if(frame != -1){
            if(id != null){
                mCurrentId = id.toString();
                mImageViewForDrawables.setImageDrawable(null);
                mPreviewImage.setImage((Bitmap)null);
                // The preview is decoded at a tenth of the view size, e.g. 108x192 for a 1080x1920
                // view. Only a successful preview triggers the zoom animation.
                decodeVideoFrameAsync(id,frame,mPreviewImage,getWidth()/10,getHeight()/10, false)
                        .whenDone(Exec.inMain(),result -> {
                            // decodeVideoFrame returns null on failure but is still wrapped as ok,
                            // so a failed decode still starts the zoom, over an empty preview.
                            if(result.isOk() && onPreviewCreated != null) {
                                onPreviewCreated.run();
                            }
                            return Result.none();
                        });
                // Stays hidden until the full-size decode finishes; the whenDone in
                // decodeVideoFrameAsync makes it visible.
                mImageView.setVisibility(INVISIBLE);
                decodeVideoFrameAsync(id,frame,mImageView,getWidth(),getHeight(), true);
            }
        }else if(id != null){
            mCurrentId = id.toString();
            mImageViewForDrawables.setImageDrawable(null);
            mImageView.setImage((Bitmap)null);
            mImageView.setVisibility(VISIBLE);
            mPreviewImage.setImage((Bitmap)null);
            mImageView.setImageAsync(SourceManager.getDSP(), id);


            // Kept so closeZoomedImage can interrupt it. Only an ok result with a bitmap shows the
            // preview and starts the zoom.
            previewTask = getPreviewBitmap(id).whenDone(Exec.inMain(),result -> {
                if(result.isOk()){
                    mPreviewImage.setImage(result.get());
                    if(onPreviewCreated != null){
                        onPreviewCreated.run();
                    }
                }
                return Result.none();
            });

        }else if(drawable != null){
            // For drawables, the hashCode string becomes the current id. No async load is needed,
            // so the zoom starts at once.
            mCurrentId = ""+drawable.hashCode();
            mImageView.setImage((Bitmap)null);
            mPreviewImage.setImage((Bitmap)null);
            mImageViewForDrawables.setImageDrawable(drawable);

            if(onPreviewCreated != null){
                onPreviewCreated.run();
            }
        }
    }

    /**
     * Starts the real view affect here: the optical zoom
     * @param thumbnailView
     * @param id
     */
    private void startZoom(final View thumbnailView, String id){
        // Callbacks arrive later from background work, so zoom only if this id is still the
        // current one. closeZoomedImage clears mCurrentId and a newer load replaces it, so a stale
        // preview callback never reopens the view.
        if(!mCurrentId.equals(id)){
            return;
        }

        mImageView.setHighPriority();

        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // Calculate the starting and ending bounds for the zoomed-in image.
        mStartBounds.setEmpty();
        mFinalBounds.setEmpty();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        thumbnailView.getGlobalVisibleRect(mStartBounds);
        mController.getContentView().getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rects are made relative to the content view, the origin that the X and Y animations
        // use.
        mStartBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Adjust the start bounds to be the same aspect ratio as the final
        // bounds using the "center crop" technique. This prevents undesirable
        // stretching during the animation. Also calculate the start scaling
        // factor (the end scaling factor is always 1.0).
        float startScale;
        // Grow the start rect to the final aspect ratio. Example: a 100x100 thumb and a 1000x2000
        // container give 1.0 > 0.5, so the else branch runs: startScale = 100 / 1000 = 0.1,
        // startHeight = 200, deltaHeight = 50. Top moves up 50 and bottom down 50, so the start
        // rect becomes 100x200.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) mStartBounds.width() / mStartBounds.height()) {
            // Extend start bounds horizontally
            startScale = (float) mStartBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - mStartBounds.width()) / 2;
            // Rect fields are ints, so the compound assignment truncates the fractional delta.
            mStartBounds.left -= deltaWidth;
            mStartBounds.right += deltaWidth;
        } else {
            // Extend start bounds vertically
            startScale = (float) mStartBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - mStartBounds.height()) / 2;
            mStartBounds.top -= deltaHeight;
            mStartBounds.bottom += deltaHeight;
        }
        mStartScale = startScale;

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).
        mCenterLayout.setPivotX(0f);
        mCenterLayout.setPivotY(0f);



        // Construct and run the parallel animation of the translation, scale
        // and alpha properties.
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(mCenterLayout, View.X,
                        mStartBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.Y,
                        mStartBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X,startScale, 1f))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y,startScale, 1f))
                .with(ObjectAnimator.ofFloat(mBackground, View.ALPHA,0f, 1f))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.ALPHA,0f, 1f))
                .with(ObjectAnimator.ofFloat(mViewActionBtn, View.ALPHA, 0f, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The view is GONE from construction until the opening animation actually begins.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
                // A cancelled open leaves background and image transparent. closeZoomedImage
                // cancels first and then reads mBackground.getAlpha(), so closing during the
                // opening starts the fade from 0.
                mBackground.setAlpha(0);
                mCenterLayout.setAlpha(0);
            }
        });
        set.start();
        // Stored after start; the end and cancel listeners reset it to null.
        mCurrentAnimator = set;
    }

    /**
     * Loads a preview image
     * @param id    Image Id
     * @return  Result
     */
    private Task<IBitmap> getPreviewBitmap(Id id){
        return Task.create(Exec.inBackground(), () -> {

            BitmapLookAndFeel<?> feel = BitmapLookAndFeelFactory
                    .fitInside(SkiaGraphics.getInstance(), 300, 300);
            // Thread.interrupted clears the flag. The check runs before and after the blocking
            // load so an interrupt from closeZoomedImage ends the task early.
            if(Thread.interrupted()){
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            BitmapLookAndFeel.AdvancedBitmapResult result = feel
                    .execute(SourceManager.getDSP(), id, StandardBitmapLoader.SLOPPY);
            if(Thread.interrupted()){
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }
            // An empty bitmap is reported as Failed, so no preview is shown and no zoom starts for
            // this id.
            if(result.getBitmap().isPresent()){
                return Result.ok(result.getBitmap().get());
            }
            return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed));
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mBackground.layout(l,t,r,b);
        mCenterLayout.layout(l,t,r,b);

        // The action button sits 40dp from the right and bottom edges.
        int fabMarginRight = UIProperties.dipToPix(40);
        int fabMarginBottom = UIProperties.dipToPix(40);

        int fabLeft = r-mViewActionBtn.getMeasuredWidth()-fabMarginRight;
        int fabTop = b-mViewActionBtn.getMeasuredHeight()-fabMarginBottom;
        mViewActionBtn.layout(fabLeft,fabTop,fabLeft + mViewActionBtn.getMeasuredWidth(), fabTop+mViewActionBtn.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mBackground.measure(widthMeasureSpec,heightMeasureSpec);
        mCenterLayout.measure(widthMeasureSpec,heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST lets the action button keep its own size, up to the view's size.
        int pixW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int pixH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        mViewActionBtn.measure(pixW,pixH);
        setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
    }

    /**
     * Back button handler, returns true when the view is closed by this control
     */
    public boolean onBackButtonPress() {
        if(mIsZoomed){
            closeZoomedImage();
            return true;
        }
        return false;
    }

    /**
     * Back button handler, returns true when the view is closed by this control with a callback after animation
     */
    public boolean onBackButtonPress(Runnable onDone) {
        if(mIsZoomed){
            closeZoomedImage(onDone);
            return true;
        }
        return false;
    }

    /**
     * close the image window
     */
    public void closeZoomedImage(){
        closeZoomedImage(null);
    }

    public void closeZoomedImage(Runnable onDone){
        // Clear the zoom flag and current id before anything else, so preview callbacks still
        // pending fail the id check in startZoom.
        mIsZoomed = false;
        mCurrentId = "";
        // Zoom down to the original bounds of the thumbnail.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        // Stops the preview load so it cannot finish after the view closed.
        if(previewTask != null){
            previewTask.interrupt();
        }

        // Animate the positioning, sizing and alpha properties in parallel,
        // back to their original values.
        AnimatorSet set = new AnimatorSet();
        // With a single value, each animator runs from the current property value back to the
        // start bounds and scale. The image alpha is not animated on close.
        set.play(ObjectAnimator.ofFloat(mCenterLayout, View.X, mStartBounds.left))
                .with(ObjectAnimator.ofFloat(mCenterLayout,View.Y, mStartBounds.top))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_X, mStartScale))
                .with(ObjectAnimator.ofFloat(mCenterLayout, View.SCALE_Y, mStartScale))
                .with(ObjectAnimator.ofFloat(mBackground, View.ALPHA, mBackground.getAlpha(), 0))
                .with(ObjectAnimator.ofFloat(mViewActionBtn, View.ALPHA, mViewActionBtn.getAlpha(), 0));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            private boolean mDoneRun = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                // Thumb alpha is restored and the view hidden on both end and cancel, so an
                // interrupted close still leaves the thumbnail visible.
                if(mThumbView != null){
                    mThumbView.setAlpha(1f);
                    mThumbView.invalidate();
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;
                if(onDone != null && !mDoneRun){mDoneRun = true; onDone.run();}
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(mThumbView != null){
                    mThumbView.setAlpha(1f);
                    mThumbView.invalidate();
                }
                setVisibility(View.GONE);
                mCurrentAnimator = null;
                if(onDone != null && !mDoneRun){mDoneRun = true; onDone.run();}
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    /**
     * Starts a video decoding in background; a former decoding of the same size will be interrupted immediately
     * @param id        Id for video
     * @param frame     Frame within the video
     * @param image     ViewImage for decoded image can be null
     * @param width     required width
     * @param height    required height
     * @param full      if false, intern a small image will be taken
     * @return  Frame of the video
     */
    private Task<ViewSlideShow.FrameGetter.Frame> decodeVideoFrameAsync(Id id, int frame, ViewImage2 image, int width, int height, boolean full){
        // Full and small decodes are tracked separately, so a new preview decode never interrupts
        // a running full-size decode. Only the latest task of each kind stays referenced.
        if(full){
            if(mDecodeFullFrameTask != null){
                mDecodeFullFrameTask.interrupt();
                mDecodeFullFrameTask = null;
            }
        }else{
            if(mDecodeSmallFrameTask != null){
                mDecodeSmallFrameTask.interrupt();
                mDecodeSmallFrameTask = null;
            }
        }


        Task<ViewSlideShow.FrameGetter.Frame> decodeFrameTask = TaskWithProgress
                .create(Exec.inLimitedBackground(), Float.class, context -> {
                    return Result.ok(decodeVideoFrame(id, frame, width, height));
                })
                .withProgress(Exec.inMain(), (task, conf) -> {
                    Lang.println("{} ", conf);
                })
                .whenDone(Exec.inMain(), result -> {
                    // The null check is needed because decodeVideoFrame returns null on errors.
                    // The ViewImage2 is made visible only when a bitmap arrived.
                    if (image != null && result.isOk() && result.get() != null
                            && id.toString().equals(mCurrentId)) {
                        image.setImage(result.get().bitmap);
                        image.setVisibility(View.VISIBLE);
                    }
                    return result;
                });

        if(full){
            mDecodeFullFrameTask = decodeFrameTask;
        }else{
            mDecodeSmallFrameTask = decodeFrameTask;
        }
        return decodeFrameTask;
    }

    /**
     * Decodes a Frame with the given width and height
     * @param id        Id for video
     * @param frame     Frame within the video
     * @param width
     * @param height
     * @return          Frame of a video file, null if decoding failed
     */
    @Nullable
    private ViewSlideShow.FrameGetter.Frame decodeVideoFrame(Id id, int frame, int width, int height) {
        ViewSlideShow.FrameGetter.Frame frameResult = null;
        try {
            FramesFromVideo framesFromVideo = new FramesFromVideo(
                    SourceManager.getDSP(),
                    id,
                    2000,
                    new VideoCreatorQueue.VideoFrameIndex[]{
                            new VideoCreatorQueue.VideoFrameIndex(
                                    VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, 0),
                            new VideoCreatorQueue.VideoFrameIndex(
                                    VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION, .33),

                            new VideoCreatorQueue.VideoFrameIndex(
                                    VideoCreatorQueue.VideoFrameIndex.IndexType.FRACTION,.66)

                    }, AndroidBitmap.create(100,100));
            frameResult = framesFromVideo.getFrame(frame,false,width,height);

        } catch (Err.ErrException e) {
            e.printStackTrace();
        }
        return frameResult;
    }

}
