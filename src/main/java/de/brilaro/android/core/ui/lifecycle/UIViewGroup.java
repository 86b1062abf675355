/*
 * Hosts one user interface state at a time in an activity window, together with a toolbar, an
 * overlay for in-window dialogs and any extra views. setCurrentUIS switches states and keeps a
 * Stack of StackEntry for back navigation. A forward switch pushes the outgoing state if it is a
 * back-state node, and a reverse switch pops entries up to the target's class. Measuring and
 * layout size the toolbar first and give the remaining height to the current state. Key, menu and
 * lifecycle events go to the current state, and several are swallowed while a switch runs or the
 * group is disabled. The direction flag must be set before setCurrentUIS, because it decides
 * whether the stack is pushed or popped.
 */
package de.brilaro.android.core.ui.lifecycle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import de.brilaro.android.core.R;
import de.brilaro.android.core.fragment.IFragmentDialog;
import de.brilaro.android.core.fragment.IFragmentDialogContent;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class UIViewGroup<CustomActivity extends AppCompatActivity> extends ViewGroup {

    /**
     * Set by disableAnimForNextStateSwitch and cleared at the end of every onLayout pass, so it
     * holds only until the next layout after a switch. Callers read it through
     * areStateSwitchAnimsEnabled.
     */
    private boolean mNoAnimForNextStateSwitch = false;
    /**
     * Dialogs currently in the overlay, in the order they were shown. The last one is dismissed by
     * the back button, and the overlay is hidden again when the list becomes empty.
     */
    private List<IFragmentDialog> mFragmentDialogs = new ArrayList<IFragmentDialog>();
    /**
     * Read by setCurrentUIS: false pushes the outgoing state onto the back stack, true pops the
     * stack instead.
     */
    private boolean mIsGoingReverse = false;

    /**
     * Requested orientation saved by lockOrientation and restored by unlockOrientation. It
     * defaults to SENSOR, so an unlock without an earlier lock requests sensor orientation.
     */
    private int mUnlockedOrienation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    /**
     * Unlike the state's views, these are measured with the full specs and laid out over the whole
     * bounds, so they also cover the toolbar area.
     */
    protected List<View> mExtraViews = new ArrayList<View>();

    /**
     * Back stack entry: the class of a state and its saved instance data.
     */
    public static class StackEntry {
        Class<? extends AbsUserInterfaceState> stateClass;
        /**
         * The bundle returned by the state's onSaveInstanceState when it was pushed, readable
         * through getLastInstanceFromHistory.
         */
        Bundle instanceData;

        public StackEntry(Class<? extends AbsUserInterfaceState> stateClass, Bundle instanceData) {
            this.stateClass = stateClass;
            this.instanceData = instanceData;
        }

        public Class<? extends AbsUserInterfaceState> getStateClass() {
            return stateClass;
        }

        public void setStateClass(Class<? extends AbsUserInterfaceState> stateClass) {
            this.stateClass = stateClass;
        }

        public Bundle getInstanceData() {
            return instanceData;
        }

        public void setInstanceData(Bundle instanceData) {
            this.instanceData = instanceData;

        }
    }

    /**
     * Called at the end of each accepted setCurrentUIS, with the previous state class (null on the
     * first switch) and the new state class.
     */
    interface UIViewGroupListener {
        void onSetState(Class<? extends AbsUserInterfaceState> lastState, Class<? extends AbsUserInterfaceState> newState);
    }


    /**
     * Receives measure, layout and input calls. It is null before the first switch and after
     * destroy, and most dispatch methods then do nothing or return false.
     */
    private AbsUserInterfaceState<?> mCurrentState;
    /**
     * The last state to which we came
     */
    private AbsUserInterfaceState<?> mLastState;


    /**
     * The top entry is the most recent back-state node left by a forward switch.
     */
    private Stack<StackEntry> mStackOfStates;

    private UIViewGroupListener mListener;

    private UIToolBar mToolBar;
    /**
     * Full-area container for dialogs from createFragmentDialog. It has a centered, translucent
     * black background and stays GONE until a dialog is shown.
     */
    private LayoutFrame mViewFragmentDialog;


    public UIViewGroup(Context context) {
        this(context, null);
    }

    public UIViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("InflateParams")
    public UIViewGroup(Context context, AttributeSet attrs,
                       int defStyle) {
        // The context must be the CustomActivity itself, because getCustomActivity casts it. Any
        // other context fails with a ClassCastException here.
        super(context, attrs, defStyle);


        CustomActivity a = getCustomActivity();
        // Inflated without a parent and then added with explicit MATCH_PARENT by WRAP_CONTENT
        // params. onMeasure later replaces the height with the theme's action bar size.
        mToolBar = (UIToolBar) a.getLayoutInflater().inflate(
                R.layout.toolbar, null);


        addView(mToolBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));



        // The toolbar becomes the activity's support action bar, so the activity's menu calls and
        // the home-as-up indicator act on it.
        a.setSupportActionBar(mToolBar); // as toolbar!
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_white);
        // SRC_IN keeps the arrow's alpha shape and paints every opaque pixel white.
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        if (a.getSupportActionBar() != null) {
            a.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        mStackOfStates = new Stack<StackEntry>();
        // Focusable in touch mode, so the requestFocus at the end of setCurrentUIS can take focus
        // away from views of the outgoing state.
        setFocusable(true);
        setFocusableInTouchMode(true);

        mViewFragmentDialog = new LayoutFrame(getContext());
        mViewFragmentDialog.setGravity(Gravity.CENTER);
        // ARGB value: alpha 0xaa (170 of 255) over black, which dims the content behind a dialog.
        mViewFragmentDialog.setBackgroundColor(0xaa000000);
        mViewFragmentDialog.setVisibility(View.GONE);
        // onViewAdded moves the toolbar to the front again, so the overlay starts below it until a
        // dialog's show calls bringToFront.
        addView(mViewFragmentDialog);

    }

    /**
     * Goes through addView, so onViewAdded keeps the toolbar above the new view.
     */
    public void addExtraView(View v) {
        addView(v);
        mExtraViews.add(v);
    }

    public void removeExtraView(View v) {
        // Uses the overridden removeView, so the focus and listener cleanup and the recursive
        // teardown apply here when those features are active.
        removeView(v);
        mExtraViews.remove(v);
    }

    UIToolBar getToolbar() {
        return mToolBar;
    }

    /**
     * Every child added later, including state views, lands behind the toolbar. The overlay passes
     * the toolbar only while a dialog is shown after the last addView.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        mToolBar.bringToFront();
    }


    @SuppressWarnings("unchecked")
    private CustomActivity getCustomActivity() {
        return (CustomActivity) getContext();
    }

    int getToolBarHeight() {

        TypedArray a = getContext().obtainStyledAttributes(R.styleable.AppCompatTheme);
        try {
            // Falls back to 56 dp converted to pixels when the theme has no actionBarSize. The
            // finally block recycles the TypedArray even though the value is returned from inside
            // the try.
            return a.getDimensionPixelSize(R.styleable.AppCompatTheme_actionBarSize, UIProperties.dipToPix(56f));
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The toolbar is always placed at y 0. Content moves down by its height only when it is
        // visible and isRespectInLayout is true; otherwise the toolbar overlays the content.
        // Example: a visible, respected toolbar measured at 168 px gives the state a top of 168.
        int offset = 0;

        if (mToolBar.getVisibility() == VISIBLE) {
            mToolBar.layout(l, 0, l + mToolBar.getMeasuredWidth(),
                    mToolBar.getMeasuredHeight());
            if (mToolBar.isRespectInLayout()) {
                offset = mToolBar.getMeasuredHeight();
            }
        }
        if (mCurrentState != null) {
            mCurrentState.onLayout(changed, l, offset, r, b);
        }
        // Clearing the flag here limits disableAnimForNextStateSwitch to the switch that precedes
        // this layout pass.
        mNoAnimForNextStateSwitch = false;

        if (mViewFragmentDialog.getVisibility() == View.VISIBLE) {
            mViewFragmentDialog.layout(l, offset, r, b);
        }

        for (View v : mExtraViews) {
            // Extra views ignore the offset and get the full bounds.
            v.layout(l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Example: with an exact height of 1920 px and a respected toolbar of 168 px, the state
        // and the overlay are measured with an EXACTLY spec of 1752 px. When the toolbar is hidden
        // or not respected, they get the full 1920.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int toolbarHeight = 0;
        // first measure the toolbar, coz we must exclude the top area from the rest of the application area
        if (mToolBar.getVisibility() == VISIBLE) {
            int toolbarHeightSpec = MeasureSpec.makeMeasureSpec(getToolBarHeight(), MeasureSpec.EXACTLY);
            mToolBar.measure(widthMeasureSpec, toolbarHeightSpec);
            if (mToolBar.isRespectInLayout()) {
                toolbarHeight = mToolBar.getMeasuredHeight();
            }
        }

        int heigthSpec2 = MeasureSpec.makeMeasureSpec(height - toolbarHeight,
                MeasureSpec.EXACTLY);
        if (mCurrentState != null) {
            mCurrentState.onMeasure(widthMeasureSpec, heigthSpec2);
        }
        // Stores this group's own measured size from the incoming specs. The state's onMeasure
        // above handles the content, since this group does not measure its other children itself.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mViewFragmentDialog.getVisibility() == View.VISIBLE) {
            mViewFragmentDialog.measure(widthMeasureSpec, heigthSpec2);
        }

        for (View v : mExtraViews) {
            // Measured with the original specs, in line with the full-bounds layout in onLayout.
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public boolean isSwitching() {
        if (mCurrentState == null) {
            return false;
        }
        // Counts as switching while the previous state still reports running animations, while the
        // current one does, or until the current one reports it has appeared. mLastState stops
        // counting once notifyCurrentStateLastStateDisappeared clears it.
        return (mLastState != null && mLastState.areAnimationsRunning())
                || mCurrentState.areAnimationsRunning()
                || !mCurrentState.isAppearead();
    }

    public boolean isExecutingStateSwitch() {
        if (mCurrentState == null) {
            return false;
        }
        return mCurrentState.isExecutingStateSwitch();
    }


    /**
     * Logs at warn level with the current state's name, or "Nirvana" when there is none, and
     * returns the same text for the caller to reuse.
     */
    public String logAction(String action) {
        String txt;
        if (mCurrentState == null) {
            txt = "###> In \"Nirvana\" " + action;
        } else {
            txt = "###> In \"" + mCurrentState.getName() + "\" " + action;
        }

        Log.w(getClass(), txt);
        return txt;
    }

    /**
     * Helper method to debug the applications navigation cycle
     */
    public String logActionAndNextState(String action, String nextStateName) {
        String txt;
        if (mCurrentState == null) {
            txt = "###> In \"Nirvana\" " + action + " and is going to \"" + nextStateName + "\"";
        } else {
            txt = "###> In \"" + mCurrentState.getName() + "\" " + action
                    + " and is going to \"" + nextStateName + "\"";
        }

        Log.w(getClass(), txt);
        return txt;
    }

    /**
     * Call this to disable the animation if you deal with special state changes which result in re-orientation during
     * the state change.
     */
    public final void disableAnimForNextStateSwitch() {
        mNoAnimForNextStateSwitch = true;
    }

    public final boolean areStateSwitchAnimsEnabled() {
        return !mNoAnimForNextStateSwitch;
    }

    /**
     * Ignored entirely while isSwitching is true, so a second switch requested during animations
     * is dropped, not queued. The caller-supplied params are handed to the outgoing state's
     * dispatchRelease.
     */
    final void setCurrentUIS(AbsUserInterfaceState<?> nextState,
                             UIController<CustomActivity> options, String next, View... params) {
        if (isSwitching()) { // we must disable running state changes
            return;
        }
        logActionAndNextState(next, nextState.getName());
        // check if we need to re-orient the device
        AppCompatActivity activity = (AppCompatActivity) getContext();
        // The orientation is only touched when the next state requests a different one. Display
        // rotations are read before and after the request and mapped to orientations for the
        // checks below.
        if (activity.getRequestedOrientation() != nextState
                .getScreenOrientation()) {

            int old = activity.getRequestedOrientation();

            int wOld = UtilOrientation.rotationToOrientation(activity.getWindowManager().getDefaultDisplay().getRotation());
            activity.setRequestedOrientation(nextState
                    .getScreenOrientation());

            int wNew = UtilOrientation.rotationToOrientation(activity.getWindowManager().getDefaultDisplay().getRotation());

            int nextDeclaredOrientation = nextState.getScreenOrientation();
            // Animations are disabled when going from fixed to SENSOR or from SENSOR to fixed
            // while the display orientation changed, or when going between two different fixed
            // orientations. Example: old PORTRAIT and next LANDSCAPE match the third clause, so
            // the next switch is not animated.
            if ((old != ActivityInfo.SCREEN_ORIENTATION_SENSOR && nextDeclaredOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR && wOld != wNew)
                    || (nextDeclaredOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR && old == ActivityInfo.SCREEN_ORIENTATION_SENSOR && wOld != wNew)
                    || (nextDeclaredOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR && nextDeclaredOrientation != old && old != ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
                disableAnimForNextStateSwitch();

            }
        }
        // use fullscreen for orientations which do not fit the status bar
        options.setWindowToFullscreen(!UtilOrientation.isOrientationFittingForStatusBar(nextState
                .getScreenOrientation()));


        if (mCurrentState != null) {
            if (isGoingForward()) {
                // Only states marked as back-state nodes are pushed, so the others are skipped
                // when going back.
                if (mCurrentState.isBackStateNode()) {
                    mStackOfStates.add(new StackEntry(mCurrentState.getClass(), mCurrentState.onSaveInstanceState()));
                }
            } else {
                // pop entries until the entry of the next state has been removed
                while (!mStackOfStates.isEmpty() && !mStackOfStates.pop().getStateClass().isAssignableFrom(nextState.getClass())) {

                }
            }
            // The outgoing state is released before the references are swapped, while it is still
            // mCurrentState.
            releaseCurrentState(params);

        } else {

            // The very first state is shown without a switch animation.
            disableAnimForNextStateSwitch();
        }
        // The previous state is kept until notifyCurrentStateLastStateDisappeared so that
        // isSwitching keeps accounting for its exit animations.
        this.mLastState = this.mCurrentState;
        this.mCurrentState = nextState;

        onSetState(this.mLastState == null ? null : this.mLastState.getClass(), this.mCurrentState.getClass());

        requestFocus();

    }

    private void onSetState(Class<? extends AbsUserInterfaceState> lastState, Class<? extends AbsUserInterfaceState> newState) {
        if (mListener != null) {
            mListener.onSetState(lastState, newState);
        }
    }

    protected void releaseCurrentState(View... params) {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease(params);
        }
    }

    /**
     * Releases the current state without params and tears down the children. When
     * DestroyRecursivly is active, removeAllViews also removes the toolbar and the overlay. The
     * back stack and the dialog list are left as they are.
     */
    public void destroy() {
        if (mCurrentState != null) {
            mCurrentState.dispatchRelease();
        }
        removeAllViews();
        mToolBar.clear();
        mCurrentState = null;
    }


    /**
     * Each call returns a new dialog bound to this group's shared overlay. Its initializer builds
     * default 300 ms fade-in and fade-out animations and then calls the content's onCreate with
     * the dialog.
     */
    public IFragmentDialog createFragmentDialog(IFragmentDialogContent fragment) {
        return new IFragmentDialog() {
            private View myDialog;
            private boolean mIsCancelOutside = false;
            private DialogInterface.OnCancelListener mListenerOnCancel;
            private ListenerOnDismiss mListenerOnDismiss;
            private boolean mAdded;
            private boolean mDismissing;
            private Animation mAnimShow;
            private Animation mAnimHide;

            {
                // The content's onCreate runs after the default animations exist, so animations set
                // there replace the defaults.
                mAnimShow = new AlphaAnimation(0, 1);
                mAnimShow.setDuration(300);
                mAnimShow.setInterpolator(new DecelerateInterpolator());
                mAnimHide = new AlphaAnimation(1, 0);
                mAnimHide.setDuration(300);
                mAnimHide.setInterpolator(new DecelerateInterpolator());
                fragment.onCreate(this);


            }

            // The overlay is brought to the front and made visible on every call. The content view
            // is created and added only once until a dismissal resets mAdded. The whole overlay is
            // animated, not only this dialog's content.
            @Override
            public void show() {
                mViewFragmentDialog.bringToFront();
                mViewFragmentDialog.setVisibility(View.VISIBLE);

                if (mAdded) {
                    return;
                }

                myDialog = fragment.createContentView(this);
                mFragmentDialogs.add(this);
                mViewFragmentDialog.addView(myDialog);
                // Every shown dialog sets its own listener on the shared overlay and replaces the
                // previous one, so a tap on the background reaches only the most recently shown
                // dialog.
                mViewFragmentDialog.setOnClickListener(view -> {
                    if (mIsCancelOutside) {
                        dismiss();
                    }
                });
                mAdded = true;
                // With no show animation, onBeforeShow runs at once; otherwise it runs when the
                // fade-in ends.
                if (mAnimShow == null) {
                    fragment.onBeforeShow(this);
                } else {
                    final IFragmentDialog that = this;
                    mAnimShow.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            fragment.onBeforeShow(that);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mViewFragmentDialog.startAnimation(mAnimShow);
                }
            }

            @Override
            public void dismissNow() {
                // mDismissing blocks repeated calls until the posted removal has run. The dismiss
                // listener runs synchronously, before anything is removed.
                if (mDismissing) {
                    return;
                }
                mDismissing = true;
                if (mListenerOnDismiss != null) {
                    mListenerOnDismiss.onDismiss(this);
                }
                final Handler handler = new Handler(Looper.getMainLooper());
                final IFragmentDialog th = this;
                // Removes the content, resets both flags, calls onDestroy and drops the dialog
                // from the list. The overlay is hidden only when no other dialog remains, and
                // onAfterDismiss is posted one more main-loop turn later.
                Runnable cmd = () -> {

                    mViewFragmentDialog.removeView(myDialog);
                    mAdded = false;
                    mDismissing = false;
                    fragment.onDestroy(th);
                    mFragmentDialogs.remove(th);
                    if (mFragmentDialogs.isEmpty()) {
                        mViewFragmentDialog.setVisibility(View.GONE);
                    }
                    handler.post(() -> fragment.onAfterDismiss(th));
                };
                handler.post(() -> {
                    // A non-null mAnimHide only selects the animated path. The animation that runs
                    // is the new 300 ms fade built below, and it is started on the whole overlay.
                    if (mAnimHide == null) {
                        cmd.run();
                    } else {


                        AlphaAnimation animPending2 = new AlphaAnimation(1, 0);
                        animPending2.setDuration(300);
                        animPending2.setInterpolator(new DecelerateInterpolator());
                        animPending2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                cmd.run();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        mViewFragmentDialog.startAnimation(animPending2);
                    }
                });
            }

            @Override
            public void dismiss() {
                // When a cancel listener is set, it is called with null and dismissNow is not
                // called, so the listener decides whether the dialog closes. Back presses and
                // outside taps both arrive here.
                if (mListenerOnCancel != null) {
                    mListenerOnCancel.onCancel(null);
                } else {
                    dismissNow();
                }
            }

            @Override
            public Context getContext() {
                return UIViewGroup.this.getContext();
            }

            @Override
            public void setAnimationHide(Animation anim) {
                // Takes effect on the next dismissNow. Null makes the removal run without a fade.
                this.mAnimHide = anim;
            }

            @Override
            public void setAnimationShow(Animation anim) {
                // Takes effect on the next show that adds the content. Null makes onBeforeShow run
                // immediately.
                this.mAnimShow = anim;
            }

            @Override
            public void setListenerOnDismiss(ListenerOnDismiss listenerOnDismiss) {
                mListenerOnDismiss = listenerOnDismiss;
            }

            @Override
            public boolean isCanceledOnTouchOutside() {
                return mIsCancelOutside;
            }

            @Override
            public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
                mIsCancelOutside = canceledOnTouchOutside;
            }

            @Override
            public void setOnCancelListener(@Nullable DialogInterface.OnCancelListener onCancelListener) {
                mListenerOnCancel = onCancelListener;
            }
        };
    }

    /**
     * @return true, if the event is consumed
     */
    public boolean dispatchBackButtonClick() {
        // Returns false with no state, so the caller can handle the back press itself. While
        // switching or disabled the press is consumed and ignored. An open dialog is dismissed
        // before the state sees the press.
        if (mCurrentState == null) {
            return false;
        }
        if (isSwitching() || !isEnabled()) {
            return true;
        }
        if (mFragmentDialogs.size() > 0) {
            mFragmentDialogs.get(mFragmentDialogs.size() - 1).dismiss();
            return true;
        }

        return mCurrentState.dispatchBackButtonClick();
    }

    public boolean dispatchKeyUpTakePhotoClick() {
        // No state gives false. Switching or a disabled group gives true, so the key is consumed
        // without reaching the state. Otherwise the state's result is returned. The other key
        // methods below follow the same rule.
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyUpTakePhotoClick());
    }

    public boolean dispatchKeyDownTakePhotoClick() {
        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyDownTakePhotoClick());
    }

    public boolean dispatchKeyUpVolumeDownClick() {

        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyUpVolumeDownClick());
    }

    public boolean dispatchKeyDownVolumeDownClick() {

        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyDownVolumeDownClick());
    }

    public boolean dispatchKeyUpVolumeUpClick() {

        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyUpVolumeUpClick());
    }

    public boolean dispatchKeyDownVolumeUpClick() {

        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchKeyDownVolumeUpClick());
    }

    /**
     * @return true, if the event has been consumed
     */
    public boolean dispatchMenuButtonClick() {

        return mCurrentState != null && (isSwitching() || !isEnabled() || mCurrentState.dispatchMenuButtonClick());
    }


    public boolean dispatchOptionsItemSelected(MenuItem item) {
        // Unlike the key handlers, menu callbacks are not blocked while switching or disabled.
        return mCurrentState != null && mCurrentState.onOptionsItemSelected(item);
    }

    public boolean dispatchContextItemSelected(MenuItem item) {
        return mCurrentState != null && mCurrentState.onContextItemSelected(item);
    }

    public boolean dispatchCreateOptionsMenu(Menu menu) {
        return mCurrentState != null && mCurrentState.onCreateOptionsMenu(menu);
    }


    public void dispatchActivityPostCreate(Bundle savedInstanceState) {
        if (mCurrentState != null) {
            mCurrentState.activityOnPostCreate(savedInstanceState);
        }
    }

    public void dispatchOnCrash(Thread thread, Throwable ex) {
        if (mCurrentState != null) {
            mCurrentState.onCrash(thread, ex);
        }
    }

    public void activityOnPause() {
        if (mCurrentState != null) {
            mCurrentState.activityOnPause();
        }
    }

    public void activityOnResume() {
        if (mCurrentState != null) {
            mCurrentState.activityOnResume();
            // The current state's orientation is requested again on every resume.
            getCustomActivity().setRequestedOrientation(mCurrentState.getScreenOrientation());
        }
    }

    void notifyCurrentStateLastStateDisappeared() {
        // Clearing this ends the previous state's part in isSwitching.
        mLastState = null;
        if (mCurrentState != null) {
            mCurrentState.onLastStateDisappeared();
        }
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (mCurrentState != null) {
            mCurrentState.onConfigurationChanged(newConfig);
        }

        // The toolbar's minimum height is read again from the theme after each configuration
        // change, once the state has handled it.
        mToolBar.setMinimumHeight(getToolBarHeight());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mCurrentState != null) {
            mCurrentState.onSizeChanged(w, h, oldw, oldh);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }


    public AbsUserInterfaceState<?> getCurrentUIS() {
        return mCurrentState;
    }



    public Class<? extends AbsUserInterfaceState<?>> getLastStateFromHistory() {
        if (mStackOfStates.isEmpty()) {
            return null;
        }
        // Peeks at the top entry without removing it. The cast through Class<?> only narrows the
        // generic type. Null when the stack is empty.
        return (Class<? extends AbsUserInterfaceState<?>>) (Class<?>) mStackOfStates.lastElement().getStateClass();
    }

    public Bundle getLastInstanceFromHistory() {
        if (mStackOfStates.isEmpty()) {
            return null;
        }
        return mStackOfStates.lastElement().getInstanceData();
    }

    @Override
    public void removeView(View view) {

        // With FixLeakingFocusViewInToolbar active, focus is moved off before removal and the
        // view's click listener is cleared. Each step has its own catch, so a failure only logs
        // and removal still happens.
        if (UIController.FeaturesUIController.FixLeakingFocusViewInToolbar.isActive()) {
            try {
                fixLeakingFocusedView();
            } catch (Throwable t) {
                android.util.Log.i(getClass().getSimpleName(), "Cannot fix focus!");
            }

            try {
                view.setOnClickListener(null); // at least removes inner listeners
            } catch (Throwable t) {
                android.util.Log.i(getClass().getSimpleName(), "Cannot fix listener!");
            }
        }


        doRemoveView(view);
    }

    private void doRemoveView(View view) {
        // The overlay and the toolbar are never removed through removeView.
        if (view == mViewFragmentDialog) {
            return;
        }
        if (view == mToolBar) {
            return;
        }
        super.removeView(view);
        if (UIController.FeaturesUIController.DestroyRecursivly.isActive()) {
            if (view.getAnimation() != null) {
                // When the view has an animation, the teardown waits for that animation's duration
                // so that an exit animation can finish on intact children.
                postDelayed(() -> destroyRecursively(view), view.getAnimation().getDuration());
            } else {
                destroyRecursively(view);
            }
        }
    }

    void fixLeakingFocusedView() {
        // moves the focus to a temporary view, which is removed again right away
        View deadVictim = new View(getContext());
        deadVictim.setFocusableInTouchMode(true);
        deadVictim.setFocusable(true);
        addView(deadVictim);
        deadVictim.requestFocus();
        // doRemoveView is used, not removeView, because removeView would call this method again
        // while the feature is active.
        doRemoveView(deadVictim);
    }

    private void destroyRecursively(View view) {


        view.setScrollContainer(false);

        if (view instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) view;
            adapterView.setAdapter(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Children are removed from last to first so that the remaining indices stay valid.
            // removeViewAt does not go through the removeView override, and removal errors are
            // ignored so the walk continues.
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                destroyRecursively(vg.getChildAt(i));
                try {
                    vg.removeViewAt(i);
                } catch (Throwable t) {

                }
            }
        }

    }


    @Override
    public void removeAllViews() {
        if (UIController.FeaturesUIController.DestroyRecursivly.isActive()) {
            // Applied to this group itself, so this path also removes the toolbar and the overlay,
            // which removeView would refuse.
            destroyRecursively(this);
        } else {
            super.removeAllViews();
        }
    }

    /**
     * Informs this controller, that it gets activated because of a back press
     */
    public final void setGoingReverse() {
        // Must be called before setCurrentUIS for a back navigation, because the flag stays set
        // until setGoingForward clears it.
        mIsGoingReverse = true;
    }

    /**
     * Informs this controller, that it gets activated because of a call from a state node with <code>goNextState</code>
     * or a similar routine
     */
    public final void setGoingForward() {
        mIsGoingReverse = false;
    }

    /**
     * Returns true if the state switch goes backward.
     */
    public final boolean isGoingReverse() {
        return mIsGoingReverse;
    }

    /**
     * Returns true if the state switch goes forward.
     */
    public final boolean isGoingForward() {
        return !mIsGoingReverse;
    }

    /**
     * Returns the current screen orientation of the activity.
     */
    @SuppressWarnings("deprecation")
    public int getCurrentOrientation() {
        return UtilOrientation.getCurrentOrientation(getCustomActivity());
    }

    public UIToolBar getToolBar() {
        return mToolBar;
    }

    /**
     * Locks to the current orientation. You may save the state and pending tasks first
     */
    public void lockOrientation() {
        CustomActivity activity = getCustomActivity();
        // Saves the requested orientation, not the actual one, and then pins the activity to the
        // orientation currently shown.
        mUnlockedOrienation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(getCurrentOrientation());
    }

    public void unlockOrientation() {
        CustomActivity activity = getCustomActivity();
        activity.setRequestedOrientation(mUnlockedOrienation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        // When disabled, both methods return false without calling super, so neither this group
        // nor its children receive touches.
        return isEnabled() && super.onTouchEvent(pEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent pEvent) {
        return isEnabled() && super.dispatchTouchEvent(pEvent);
    }

    void setListener(UIViewGroupListener l) {
        mListener = l;
    }

    final void setGoingBackward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
        // Requires a current state; this is called only after the first switch.
        mCurrentState.setGoingBackward(onSwitchState);
    }

    final void setGoingForward(AbsUserInterfaceState.OnSwitchState onSwitchState) {
        // With no state yet, the result of switchState() is registered directly. A
        // SwitchingException here is turned into an IllegalStateException.
        if (mCurrentState == null) { // first state transition
            try {
                onSwitchState.switchState().registerAtUIController();
            } catch (SwitchingException e) {
                throw new IllegalStateException("This should never happen, coz it is the first state!");
            }
        } else {
            mCurrentState.setGoingForward(onSwitchState);
        }
    }

    public Stack<StackEntry> getBackStack() {
        // Returns the live stack, so changes made by callers affect the back navigation done in
        // setCurrentUIS.
        return mStackOfStates;
    }


}
