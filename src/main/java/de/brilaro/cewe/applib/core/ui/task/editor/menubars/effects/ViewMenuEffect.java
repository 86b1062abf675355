/*
 * Shows and edits a stack of filter settings for the selected area in an editor panel.
 * setProperties copies the given list and makes its last entry current. The header shows that
 * entry's title and its "(i/n)" position. A stack button swaps in StackEffects, where another
 * entry can be picked. The inner LayoutEffects builds the header, content, divider lines and
 * footer. Its footer's remove, cancel and apply buttons, the content view and the stack list
 * report back through EffectBarListener. setProperties must run before anything reads the list or
 * the current entry.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.UtilMenuBar;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.ViewMenuBar;
import de.brilaro.cewe.wdyppm.v1.Area;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel holding the copied effect list and its current entry; the stack view or the effect layout
 * is shown through switchView.
 */
public class ViewMenuEffect extends ViewMenuBar
{
    /**
     * Main layout; its constructor also assigns the outer header, content and footer fields.
     */
    private LayoutEffects     mEffectView;
    private StackEffects mStackView;

    /**
     * Receives every change; while it is null, dispatchTouchEvent blocks all touches and
     * removeEffect does nothing.
     */
    private EffectBarListener mListener;

    private ImageButton       mBtnStack;

    private ViewIconTextFixedWidth mBtnCancel;
    /**
     * Private copy of the caller's list, so removals here do not change the caller's list; entries
     * are shared, not copied.
     */
    private List<FilterSettings>   mListProperties;
    /**
     * Current entry; it is always looked up in mListProperties with indexOf.
     */
    private FilterSettings         mProperties;

    /**
     * Rebuilt with createContent whenever the current entry changes.
     */
    private GenericFrameLayout mContentView;
    /**
     * Frame that shows either the mLFooter button row or a view handed in by the content view.
     */
    private LayoutFrame       mFooterFrameLayout;
    private LinearLayout      mLFooter;

    private ViewImage mBmpLoading;
    protected TextView mTextTitle;

    public ViewMenuEffect(Context context, RecentColorController recentColorController, UIS_Editor editor)
    {
        super(context);
        mEditor = editor;

        // Must be built before the stack listener or any public method runs, because its
        // constructor assigns mTextTitle, mBtnStack, mContentView, mBtnCancel and the footer
        // fields.
        mEffectView = new LayoutEffects(context, recentColorController);

        mStackView = new StackEffects(context);
        // Picking an entry in the stack view makes it current, rebuilds the content and header,
        // and switches back to the effect layout.
        mStackView.setListener((properties, isFunction) -> {
            // Puts the button row back in the footer, in case a color selection view replaced it.
            if (!mFooterFrameLayout.equals(mLFooter)) mFooterFrameLayout.switchView(mLFooter);            
            // The listener gets -1 if the picked object is not in the copied list, because indexOf
            // compares with equals.
            int currentIndexFilter = mListProperties.indexOf(properties);
            mListener.onChangeCurrentFilter(currentIndexFilter);
            mProperties = properties;
            mContentView.createContent(mProperties);
            changeHeader();
            switchView(mEffectView);
        });

        addView(mEffectView);
    }

    /**
     * Shows or hides the cancel button in the footer.
     */
    public void setBtnCancelVisible(boolean visible)
    {
        mBtnCancel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells if the cancel button is visible.
     */
    public boolean isBtnCancelVisible()
    {
        return mBtnCancel.getVisibility() == View.VISIBLE;
    }

    /**
     * Recenters the engine view on the selected area and shifts it by this panel's measured width,
     * so the panel does not cover the selection. The shift is negative, toward the left, when the
     * center of the selection's window bounds lies right of the viewport's middle. Example:
     * viewport width 1000, bounds left 600 and width 200 give a center of 700 > 500, so the offset
     * becomes -getMeasuredWidth(). This only gives a useful shift after the panel has been
     * measured.
     */
    public void centerOnPreview()
    {
        // The cast throws ClassCastException if the current selection is not an Area.
        Area area = (Area) mEditor.getPrjEngineCtrl().getSelArea();

        RectF bounds = mEditor.getPrjEngineCtrl().getEngineTouch().getBounds(area);

        // shift by the panel width, to the left if the selection lies in the right half
        float offset = getMeasuredWidth();
        RectF windowBounds = mEditor.getPrjEngineCtrl().getSelAreaWindowBounds();

        int degree = mEditor.getPrjEngineCtrl().getProjectOrientation().getRotationDegree();
        // True for 0 and 180 degrees; both branches compare the horizontal center of the window
        // bounds with half the viewport width.
        if (degree % 180 == 0)
        { // 0° oder 180°
            float left = windowBounds.left + windowBounds.width() / 2;
            if (left > mEditor.getPrjEngineCtrl().getEngineTouch().getViewportWidth() / 2) offset *= -1;
        }
        else
        { // 90° oder 270°
            float top = windowBounds.left + windowBounds.width() / 2;
            if (top > mEditor.getPrjEngineCtrl().getEngineTouch().getViewportWidth() / 2) offset *= -1;
        }

        mEditor.getPrjEngineCtrl().getEngineTouch().resetViewMatrix(true, bounds, 50f, offset);
    }

    @Override
    protected void onHide()
    {

    }

    @Override
    protected void onShow()
    {
        // Shown again on each show, because callers may have hidden it with
        // setBtnCancelVisible(false).
        setBtnCancelVisible(true);
    }

    /**
     * Set once in the constructor; centerOnPreview reads the engine controller through it.
     */
    protected UIS_Editor mEditor;

    public void setListenerEffect(EffectBarListener eListener)
    {
        this.mListener = eListener;
    }

    /**
     * Sets the properties which are visualized.
     */
    public void setProperties(List<FilterSettings> listSettings)
    {
        // Restores the button row, in case a color selection view is still in the footer from an
        // earlier stack.
        if (!mFooterFrameLayout.equals(mLFooter)) mFooterFrameLayout.switchView(mLFooter);

        // The list must be non-null and non-empty: the copy constructor throws
        // NullPointerException on null, and get(-1) throws IndexOutOfBoundsException on an empty
        // list.
        mListProperties = getCloneList(listSettings);
        int lastPos = mListProperties.size() - 1;
        // The last entry becomes current. For example, three settings make index 2 current and the
        // header reads "(3/3) ".
        mProperties = mListProperties.get(lastPos);

        if (mListProperties != null && mProperties != null)
        {
            // The stack view gets the new list and highlights the current entry.
            mStackView.setListEffects(mListProperties, mProperties);
            changeHeader();
        }
    }

    /**
     * Change the effect title and displays the stack button if necessary.
     */
    private void changeHeader()
    {
        // The "(i/n)" prefix and the stack button appear only when there is more than one entry.
        boolean stretchStack = mListProperties.size() > 1;
        int currentIdFilter = mListProperties.indexOf(mProperties);

        // Posted, so the content is rebuilt after the current call returns, on the view's thread.
        post(() -> {
            mContentView.createContent(mProperties);
        });

        String stack = "";
        // One-based position. For example, current index 1 in a list of 3 gives "(2/3) " before
        // the effect name.
        if (stretchStack) stack = "(" + (currentIdFilter + 1) + "/" + mListProperties.size() + ") ";

        // The title comes from the filter id through EffectsFactory.getStrEffect.
        String id = mProperties.filterId().get();
        mTextTitle.setText(stack + EffectsFactory.getStrEffect(getResources(), id));
        if (stretchStack)
        {
            mBtnStack.setVisibility(VISIBLE);
        }
        else
        {
            mBtnStack.setVisibility(GONE);
        }
    }

    /**
     * To not work with the reference.
     */
    private List<FilterSettings> getCloneList(List<FilterSettings> listProperties)
    {
        // Shallow copy: list changes stay local, but the FilterSettings objects are the ones the
        // caller holds.
        return new ArrayList<>(listProperties);
    }

    /**
     * Callbacks fired by this panel: settings changes come from the content view, stack selections
     * from the stack view, and cancel, apply and remove from the footer buttons.
     */
    public interface EffectBarListener
    {
        /**
         * Method that is called if the settings of the current effect were changed.
         *
         * @param list the current list of effects
         */
        void onChangeFilterSettings(List<FilterSettings> list);

        /**
         * Another effect of the stack was selected.
         *
         * @param pos the index of the selected effect in the list
         */
        void onChangeCurrentFilter(int pos);

        /**
         * Method is called when the user pressed the cancel button
         */
        void onCancel();

        /**
         * The user clicked the apply button. In addition, the current list of effects are returned, which the
         * user wants to use.
         *
         * @param filterSettings the list of filtersettings wich user wants to use
         */
        void onApply(List<FilterSettings> filterSettings);

        /**
         * The user has removed an entry from the list of effects. The remaining elements are returned.
         *
         * @param filterSettings the elements that are left off
         * @param bEmpty         true if no entry is left in the returned list
         */
        void onRemove(List<FilterSettings> filterSettings, boolean bEmpty);
    }

    /**
     * Removes the current entry and makes the entry before it current. Example: in [A, B, C] with
     * B current, B is removed and A becomes current. Removing A from [A, B] clamps the index from
     * -1 to 0, so B becomes current. When the last entry goes, the header is not updated and
     * onRemove gets the empty list with bEmpty true.
     */
    public void removeEffect()
    {
        if (mListener != null)
        {
            // Runs while the current entry is still in the list.
            removeColorFromFavorites();
            int currentIndexFilter = mListProperties.indexOf(mProperties);
            // remove(Object) drops the first equal entry.
            mListProperties.remove(mProperties);
            boolean stackFull = mListProperties.size() > 0;
            if (stackFull)
            {
                if (--currentIndexFilter < 0) currentIndexFilter = 0;
                mProperties = mListProperties.get(currentIndexFilter);
                mStackView.setListEffects(mListProperties, mProperties);
                changeHeader();
                switchView(mEffectView);
            }
            mListener.onRemove(mListProperties, !stackFull);
        }
    }

    /**
     * Empty hook called by removeEffect before removal; subclasses may override it.
     */
    public void removeColorFromFavorites()
    {

    }

    /**
     * Always returns true, so touches on the panel's background are consumed and do not reach
     * views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        return true;
    }

    /**
     * With no listener, children get no events and false tells the parent the touch was not
     * handled. Otherwise, children's results are ignored and the event counts as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (mListener == null) return false;
        super.dispatchTouchEvent(event);
        return true;
    }

    /**
     * postet ein Runnable im richtigen Thread
     */
    void postIfNeeded(Runnable run)
    {
        // On the main thread the runnable runs at once; from other threads it is queued with
        // View.post, so it runs on the UI thread later.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread()))
        {
            run.run();
        }
        else
        {
            post(run);
        }
    }

    /**
     * Sets the loading icon visible or invisible
     *
     * @param visible - visible or invisible state
     */
    public void setLoadingIconVisible(final boolean visible)
    {
        // Can be called from any thread, because the change goes through postIfNeeded.
        postIfNeeded(new Runnable()
        {
            @Override
            public void run()
            {
                if (visible)
                {
                    // Alpha is set along with visibility, so the icon is fully opaque when shown
                    // and transparent when hidden.
                    mBmpLoading.setVisibility(View.VISIBLE);
                    mBmpLoading.setAlpha(1f);
                }
                else
                {
                    mBmpLoading.setVisibility(View.GONE);
                    mBmpLoading.setAlpha(0f);
                }

            }
        });
    }

    /**
     * Lays out, top to bottom: a header (title, loading icon, stack button at the right), a 1 px
     * line, the width-limited content view, a 1 px line, and the centered footer.
     */
    private class LayoutEffects extends ViewGroup
    {
        private static final int MARGIN_DIP = 5;
        private final int contentWidth;
        private final int mHeaderHeight;
        private final int mSizeBtn;
        private final int mMargin;

        private View mViewLineBottom;
        private View mViewLineTop;

        private static final int SIZE_HEADER_DIP = 45;
        private static final int SIZE_BTN_DPI    = 45;
        private static final int COLOR_LINE      = 0xFF393C3F;

        @TargetApi(11)
        public LayoutEffects(Context context, RecentColorController recentColorController)
        {
            super(context);

            // On smartphones the header and the stack button use 15 dip less (30 instead of 45).
            if (!UIProperties.IsScreenSmarphone())
            {
                mHeaderHeight = UIProperties.dipToPix(SIZE_HEADER_DIP);
            }
            else
            {
                mHeaderHeight = UIProperties.dipToPix(SIZE_HEADER_DIP - 15);
            }

            if (!UIProperties.IsScreenSmarphone())
            {
                mSizeBtn = UIProperties.dipToPix(SIZE_BTN_DPI);
            }
            else
            {
                mSizeBtn = UIProperties.dipToPix(SIZE_BTN_DPI - 15);
            }

            mMargin = UIProperties.dipToPix(MARGIN_DIP);
            contentWidth = UIProperties.dipToPix(450, 350, 225, 200);

            // These assignments write fields of the outer ViewMenuEffect.
            mTextTitle = new TextView(context);
            mTextTitle.setGravity(Gravity.CENTER);
            mTextTitle.setTextColor(Color.WHITE);
            addView(mTextTitle);

            mBmpLoading = new ViewImage(context);
            mBmpLoading.setBitmapMaxHeightDIP(R.drawable.global_ic_action_navigation_refresh_light, 20);
            addView(mBmpLoading);

            mBtnStack = new ImageButton(context);
            mBtnStack.setImageResource(R.drawable.global_ic_action_manager_stack_light);
            // The stack view is shown 180 dip wide with wrap-content height.
            mBtnStack.setOnClickListener(
                    view -> switchView(mStackView,
                            new ViewGroup.LayoutParams(UIProperties.dipToPix(180),
                                    ViewGroup.LayoutParams.WRAP_CONTENT)));
            addView(mBtnStack);

            mContentView = new GenericFrameLayout(context, recentColorController);
            // The same contentWidth is also the width this layout reports in onMeasure.
            mContentView.setMaximumWidth(contentWidth);
            mContentView.setListener(new GenericFrameLayout.IEffectBarGenericFrameLayout()
            {
                @Override
                public void onChangeProperties(FilterSettings properties)
                {
                    // The listener receives the whole copied list, not just the changed settings.
                    mListener.onChangeFilterSettings(mListProperties);
                }

                @Override
                public void onInvalidate()
                {

                }

                @Override
                public void onChangeFooterToSelectColor(View v)
                {
                    // null restores the button row; any other view takes over the footer, for
                    // example for color selection.
                    if (v == null) mFooterFrameLayout.switchView(mLFooter);
                    else mFooterFrameLayout.switchView(v);
                }
            });
            addView(mContentView);

            mLFooter = new LinearLayout(context);
            mLFooter.setGravity(Gravity.CENTER);
            int pad = UIProperties.GetPadding();
            if (!UIProperties.IsScreenSmarphone())
            {
                mLFooter.setPadding(pad, pad, pad, pad);
            }
            else
            {
                // Smartphones get half the padding on each side.
                mLFooter.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
            }

            mFooterFrameLayout = new LayoutFrame(context);
            mFooterFrameLayout.addView(mLFooter);
            addView(mFooterFrameLayout);

            ViewIconTextFixedWidth btnRemove = UtilMenuBar.createButton(context,
                    R.drawable.uis_editor_discard_in_frame_layout,
                    R.string.delete,
                    1);
            // Delete goes through removeEffect, which does nothing while no listener is set.
            btnRemove.setOnClickListener(view -> ViewMenuEffect.this.removeEffect());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Spacing between remove and cancel; cancel reuses it at params2, and apply, the last
            // button, has no right margin.
            params.rightMargin = pad * 2;
            mLFooter.addView(btnRemove, params);

            mBtnCancel = UtilMenuBar.createButton(context,
                    R.drawable.icon_content_delete,
                    R.string.cancel,
                    1);
            mBtnCancel.setOnClickListener(view -> {
                if (ViewMenuEffect.this.mListener != null) ViewMenuEffect.this.mListener.onCancel();
            });

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.rightMargin = params.rightMargin;
            mLFooter.addView(mBtnCancel, params2);

            ViewIconTextFixedWidth btnApply = UtilMenuBar.createButton(context,
                    R.drawable.icon_accept,
                    R.string.button_apply,
                    1);
            btnApply.setOnClickListener(view -> {
                if (ViewMenuEffect.this.mListener != null)
                    ViewMenuEffect.this.mListener.onApply(mListProperties);
            });
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mLFooter.addView(btnApply, params3);

            mViewLineTop = new View(context);
            mViewLineTop.setBackgroundColor(COLOR_LINE);
            addView(mViewLineTop);

            mViewLineBottom = new View(context);
            mViewLineBottom.setBackgroundColor(COLOR_LINE);
            addView(mViewLineBottom);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            final int width = getMeasuredWidth();

            // The title is measured at exactly mHeaderHeight, so in_t works out to 0 and the title
            // fills the header height.
            int in_t = mHeaderHeight / 2 - mTextTitle.getMeasuredHeight() / 2;
            int in_l = mMargin;
            mTextTitle.layout(in_l, in_t, in_l + mTextTitle.getMeasuredWidth(), in_t + mTextTitle.getMeasuredHeight());

            // The stack button sits flush with the right edge at the top, mSizeBtn square.
            int in_r = width - mBtnStack.getMeasuredWidth();
            mBtnStack.layout(in_r,
                    0,
                    in_r + mBtnStack.getMeasuredWidth(),
                    0 + mBtnStack.getMeasuredHeight());

            // The loading icon is placed only while visible, to the right of the title with a gap
            // of one margin.
            if (mBmpLoading.getVisibility() == View.VISIBLE)
            {
                in_t = mHeaderHeight / 2 - mBmpLoading.getMeasuredHeight() / 2;
                in_l = mTextTitle.getMeasuredWidth() + 2 * mMargin;
                mBmpLoading.layout(in_l, in_t, in_l + mBmpLoading.getMeasuredWidth(), in_t + mBmpLoading
                        .getMeasuredHeight());
            }

            // The top line starts at the title's bottom, which equals mHeaderHeight because of the
            // exact height measure.
            in_t = mTextTitle.getBottom();
            mViewLineTop.layout(0, in_t, width, in_t + mViewLineTop.getMeasuredHeight());

            in_t += mViewLineTop.getMeasuredHeight();
            // The content view and the footer are centered horizontally in the measured width.
            in_l = width / 2 - mContentView.getMeasuredWidth() / 2;
            mContentView.layout(in_l,
                    in_t,
                    in_l + mContentView.getMeasuredWidth(),
                    in_t + mContentView.getMeasuredHeight());

            in_t = mContentView.getBottom();
            mViewLineBottom.layout(0, in_t, width, in_t + mViewLineBottom.getMeasuredHeight());

            in_t += mViewLineBottom.getMeasuredHeight();
            in_l = width / 2 - mFooterFrameLayout.getMeasuredWidth() / 2;
            mFooterFrameLayout.layout(in_l,
                    in_t,
                    in_l + mFooterFrameLayout.getMeasuredWidth(),
                    in_t + mFooterFrameLayout.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

            int measureWidth;
            int measureHeight;

            // The title's height is forced to the header height; its width may use up to the
            // parent width.
            measureWidth = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
            measureHeight = MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY);
            mTextTitle.measure(measureWidth, measureHeight);

            measureWidth = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
            measureHeight = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
            mBmpLoading.measure(measureWidth, measureHeight);

            // The spin animation is built again on every measure, so its pivot follows the icon's
            // current measured center; one turn takes 500 ms and repeats without end.
            RotateAnimation a = new RotateAnimation(0, 360, mBmpLoading.getMeasuredWidth() / 2, mBmpLoading
                    .getMeasuredHeight() / 2);
            a.setDuration(500);
            a.setRepeatCount(Animation.INFINITE);
            mBmpLoading.setAnimation(a);

            measureWidth = MeasureSpec.makeMeasureSpec(mSizeBtn, MeasureSpec.EXACTLY);
            measureHeight = MeasureSpec.makeMeasureSpec(mSizeBtn, MeasureSpec.EXACTLY);
            mBtnStack.measure(measureWidth, measureHeight);

            measureWidth = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
            // Both divider lines are exactly 1 px tall.
            measureHeight = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY);
            mViewLineTop.measure(measureWidth, measureHeight);
            mViewLineBottom.measure(measureWidth, measureHeight);

            // The footer is measured before the content, because the content's height limit
            // subtracts the footer height.
            measureWidth = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
            measureHeight = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
            mFooterFrameLayout.measure(measureWidth, measureHeight);

            measureWidth = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST);
            // Example: a parent height of 800 with a 60 px header, a 100 px footer and two 1 px
            // lines leaves at most 638 px for the content.
            measureHeight = MeasureSpec.makeMeasureSpec(parentHeight
                    - mHeaderHeight
                    - mFooterFrameLayout.getMeasuredHeight()
                    - mViewLineTop.getMeasuredHeight()
                    - mViewLineBottom.getMeasuredHeight(),
                    MeasureSpec.AT_MOST);
            mContentView.measure(measureWidth, measureHeight);

            // The panel's width is always contentWidth, whatever the parent allows.
            measureWidth = this.contentWidth;
            View content = mContentView.getChildAt(0);
            // If the first child came out narrower than contentWidth, the content view is measured
            // again at exactly contentWidth while keeping its height. During that pass the child
            // is set to MATCH_PARENT so it stretches, then set back to WRAP_CONTENT.
            if (content != null && measureWidth > mContentView.getMeasuredWidth())
            {
                // AbleToMatchParent children are also told to switch to match-parent mode for the
                // second measure, and back to wrap-content afterward.
                if (content instanceof AbleToMatchParent)
                {
                    AbleToMatchParent c = (AbleToMatchParent) content;
                    c.setMatchParent();

                    content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    mContentView.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(),
                                    View.MeasureSpec.EXACTLY));
                    content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    c.setWrapContent();
                }
                else
                {
                    content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    mContentView.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(mContentView.getMeasuredHeight(),
                                    View.MeasureSpec.EXACTLY));
                    content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            // Height is the sum of the header, content, footer and both lines, matching the stack
            // that onLayout builds.
            setMeasuredDimension(measureWidth, mHeaderHeight
                    + mContentView.getMeasuredHeight()
                    + mFooterFrameLayout.getMeasuredHeight()
                    + mViewLineTop.getMeasuredHeight()
                    + mViewLineBottom.getMeasuredHeight());
        }

    }
}
