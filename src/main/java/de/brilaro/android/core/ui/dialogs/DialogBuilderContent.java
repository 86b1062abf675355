/*
 * Builds a content dialog around a view. create() takes the alert builder with title and buttons
 * from the base class and puts the content view into a scroll view, into a frame layout, or
 * directly into the builder. It then binds the android dialog to the buttons and the dismiss
 * listener. After binding, a size spec, if set, fixes the window size in pixels from the screen's
 * display metrics, and an anchor, if set, moves the window to just below the anchor view. SizeSpec
 * turns optional weight and min/max values into a window width and height, and SizeSpecDlg holds
 * one such set made by its factories.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import de.brilaro.core.math.Vec2i;

/**
 * Builds a {@link DialogContent} around a view. The view sits in a scroll view unless
 * {@link #disableScrollView()} is called; a {@link SizeSpec} limits the size of the window.
 */
public class DialogBuilderContent extends DialogBuilder<DialogBuilderContent, DialogContent> {
    private View mContent;
    private boolean mScroll = true;
    private SizeSpec mSizeSpec;
    private View mAnchor;
    /**
     * With the default NO_GRAVITY and scrolling off, create() sets the content directly as the
     * dialog's view, with no wrapping frame.
     */
    private int mGravity = android.view.Gravity.NO_GRAVITY;

    public DialogBuilderContent(Context context) {
        super(context);
    }

    public DialogBuilderContent setContent(View content) {
        mContent = content;
        return this;
    }

    /**
     * @param gravity where the content sits in the dialog (e.g. Gravity.FILL: it takes the whole
     *                width)
     */
    public DialogBuilderContent setContent(View content, int gravity) {
        mContent = content;
        mGravity = gravity;
        return this;
    }

    public DialogBuilderContent disableScrollView() {
        mScroll = false;
        return this;
    }

    /**
     * Shows the dialog just below the view instead of in the middle of the screen.
     */
    public DialogBuilderContent setAnchor(View anchor) {
        mAnchor = anchor;
        return this;
    }

    public DialogBuilderContent setSizeSpec(SizeSpec sizeSpec) {
        mSizeSpec = sizeSpec;
        return this;
    }

    @Override
    public DialogContent create() {
        android.app.AlertDialog.Builder b = newAlertBuilder();
        if (mContent != null) {
            // A view can have only one parent, and adding one that already has a parent fails.
            // Detaching it first lets the same view go into a new dialog, for example when
            // create() runs again.
            if (mContent.getParent() instanceof ViewGroup) {
                ((ViewGroup) mContent.getParent()).removeView(mContent);
            }
            // Full width and its own height, placed by mGravity inside whichever container holds
            // it.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, mGravity);
            if (mScroll) {
                ScrollView scroll = new ScrollView(getContext());
                // The scroll view stretches its child to the viewport height only if the gravity
                // holds all FILL_VERTICAL bits. Gravity.FILL passes this test; CENTER_VERTICAL and
                // CENTER_HORIZONTAL do not.
                scroll.setFillViewport((mGravity & android.view.Gravity.FILL_VERTICAL) == android.view.Gravity.FILL_VERTICAL);
                scroll.addView(mContent, lp);
                b.setView(scroll);
            } else if (mGravity != android.view.Gravity.NO_GRAVITY) {
                FrameLayout frame = new FrameLayout(getContext());
                frame.addView(mContent, lp);
                b.setView(frame);
            } else {
                b.setView(mContent);
            }
        }
        // bind attaches a copy of the button list and the builder's dismiss listener, and fills
        // the dialog reference if one was given.
        DialogContent dialog = bind(new DialogContent(b.create(), mContent));
        if (mSizeSpec != null) {
            SizeSpec spec = mSizeSpec;
            android.app.AlertDialog ad = dialog.getAndroidDialog();
            // Forces the android dialog to be created before it is shown, so that the layout set
            // on its window below applies to the built dialog.
            ad.create();
            Window w = ad.getWindow();
            if (w != null) {
                DisplayMetrics m = getContext().getResources().getDisplayMetrics();
                // Screen size in pixels of this builder's context; for example, a weight of 0.8 on
                // a 1080 pixel wide screen gives a width of 864.
                w.setLayout(spec.width(m.widthPixels), spec.height(m.heightPixels));
            }
        }
        // Runs after the size spec, so a dialog can get both a fixed size and a position.
        if (mAnchor != null && dialog.getAndroidDialog().getWindow() != null) {
            int[] location = new int[2];
            mAnchor.getLocationOnScreen(location);
            Window w = dialog.getAndroidDialog().getWindow();
            android.view.WindowManager.LayoutParams lp = w.getAttributes();
            // With TOP|START gravity, x and y are offsets from the screen's top-start corner. An
            // anchor at y 200 that is 48 pixels high puts the window's top at 248.
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
            lp.x = location[0];
            lp.y = location[1] + mAnchor.getHeight();
            w.setAttributes(lp);
        }
        return dialog;
    }

    /**
     * Limits of the size of a content dialog's window; null means no limit.
     */
    public abstract static class SizeSpec {
        /**
         * @return the size for the given room in pixels; by default the room itself
         */
        public Vec2i getSpec(Context context, int width, int height) {
            return new Vec2i(width, height);
        }

        public abstract Integer getContentMinWidth();

        public abstract Integer getContentMinHeight();

        public abstract Integer getContentMaxWidth();

        public abstract Integer getContentMaxHeight();

        /**
         * @return the share of the screen width the window takes, or null
         */
        public Float getWeightWidth() {
            return null;
        }

        /**
         * Picks the first rule that applies: a weight wins over a minimum, which wins over a
         * maximum, and WRAP_CONTENT lets the window size itself. A minimum of 400 on a 320 pixel
         * screen gives 320. A maximum of 600 on a 1080 pixel screen gives 600, while a maximum of
         * 1200 there gives WRAP_CONTENT.
         */
        int width(int screenWidth) {
            Float weight = getWeightWidth();
            if (weight != null) {
                return Math.round(screenWidth * weight);
            }
            if (getContentMinWidth() != null) {
                return Math.min(screenWidth, getContentMinWidth());
            }
            if (getContentMaxWidth() != null && getContentMaxWidth() < screenWidth) {
                return getContentMaxWidth();
            }
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        /**
         * Same as width() without a weight: first the minimum capped by the screen, then a maximum
         * smaller than the screen, else WRAP_CONTENT.
         */
        int height(int screenHeight) {
            if (getContentMinHeight() != null) {
                return Math.min(screenHeight, getContentMinHeight());
            }
            if (getContentMaxHeight() != null && getContentMaxHeight() < screenHeight) {
                return getContentMaxHeight();
            }
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * The usual size limits.
     */
    public static final class SizeSpecDlg extends SizeSpec {
        private final Float mWeightWidth;
        private final Integer mMinWidth;
        private final Integer mMaxWidth;
        private final Integer mMinHeight;
        private final Integer mMaxHeight;

        /**
         * Each factory sets one or two limits and leaves the rest null, so width() and height()
         * each fall through to the rule that was set.
         */
        private SizeSpecDlg(Float weightWidth, Integer minWidth, Integer maxWidth, Integer minHeight, Integer maxHeight) {
            mWeightWidth = weightWidth;
            mMinWidth = minWidth;
            mMaxWidth = maxWidth;
            mMinHeight = minHeight;
            mMaxHeight = maxHeight;
        }

        /**
         * @param weight share of the screen width, 0..1
         */
        public static SizeSpecDlg weightWidth(float weight) {
            // The weight is not range-checked; width() multiplies the screen width by it as given.
            return new SizeSpecDlg(weight, null, null, null, null);
        }

        public static SizeSpecDlg contentMaxWidth(int maxWidth) {
            return new SizeSpecDlg(null, null, maxWidth, null, null);
        }

        public static SizeSpecDlg contentMaxWidthHeight(int maxWidth, int maxHeight) {
            return new SizeSpecDlg(null, null, maxWidth, null, maxHeight);
        }

        public static SizeSpecDlg contentMinWidth(int minWidth) {
            return new SizeSpecDlg(null, minWidth, null, null, null);
        }

        public static SizeSpecDlg contentMinHeight(int minHeight) {
            return new SizeSpecDlg(null, null, null, minHeight, null);
        }

        @Override
        public Float getWeightWidth() {
            return mWeightWidth;
        }

        @Override
        public Integer getContentMinWidth() {
            return mMinWidth;
        }

        @Override
        public Integer getContentMinHeight() {
            return mMinHeight;
        }

        @Override
        public Integer getContentMaxWidth() {
            return mMaxWidth;
        }

        @Override
        public Integer getContentMaxHeight() {
            return mMaxHeight;
        }
    }
}
