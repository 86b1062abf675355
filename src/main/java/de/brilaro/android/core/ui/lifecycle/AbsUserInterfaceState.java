package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.log.Log;

/**
 * A UserInterfaceState provides an abstract way to handle user interface state changes. Each
 * state can switch to another state using {@link #setGoingForward(OnSwitchState)} or
 * {@link #setGoingBackward(OnSwitchState)}. It offers methods for common activity
 * life-cycle events and methods to save and load properties and data while switching from one
 * state to another. The UserInterfaceState differs internally from Activities and uses one
 * Activity to multiplex itself.<p> During a switch both states (old and new state) can be
 * visible in parallel.</p><h1>Animations</h1>
 * <p>
 * There is a default Animation when appearing or disappearing. Views implementing
 * {@link CustomSwitchingAnimation} can provide their own animations.
 *
 * @see AbsUserInterfaceState#setGoingForward(AbsUserInterfaceState.OnSwitchState)
 */
public abstract class AbsUserInterfaceState<Controller extends UIController<?>> {

    private final String mSwitchingMessage;
    private final View[] mViewsToExclude;
    private boolean mIsAppearAnimEnabled = true;
    private boolean mIsDisappearAnimEnabled = true;

    private int mOrientation;

    /**
     * Indicates, if the state is a one for the historical back stack.
     *
     * @see {@link #setIsBackStackNode(boolean)}
     */
    private boolean mIsBackStackNode = true;

    protected final Controller mController;
    protected final Context mContext;
    public static final int ANIMATION_DURATION = 500;

    private View[] mViewsToRemove;

    /**
     * Indicates, that {@link AbsUserInterfaceState#onAppear()} was called
     */
    private boolean mThisStateAppeared = false;
    /**
     * Indicates, that {@link AbsUserInterfaceState#onDisappear()} was called
     */
    private boolean mThisStateDisappeared = false;
    private Runnable mRunDisappear = null;
    private Runnable mRunAppear = null;

    /**
     * Indicates, if we are inside prepare for switch and because of that it is not allowed to
     * anything
     */
    private boolean mIsExecutingStateSwitch;

    /**
     * Indicates, that we are currently disappearing an not any more acting as the old UIS.
     */
    private boolean mIsDisappearing;

    /**
     * Holds, what this state wants to setGoingForward in when the new state is ready
     */
    private Runnable mNextStateToSwitchTo;

    /**
     * Holds {@link AbsUserInterfaceState#releasePriorStateChange(Runnable)} 's return value for internal use
     */
    private Boolean mReleasePriorStateChangeAsync;


    private Integer mColorBackground;

    /**
     * Creates a new state. Only call this constructor inside the constructor of your derived
     * state.
     *
     * @param facade
     *            reference to the {@link UIController}
     * @param switchingMessage
     *            A message for the original state, we are switching from.
     * @param viewsToExclude
     *            A set of views to be kept, i.e. not to be removed instantly.
     * @throws SwitchingException
     */
    public AbsUserInterfaceState(Controller facade, String switchingMessage, View... viewsToExclude) throws SwitchingException {
        // A state may only be constructed while the controller is not switching, and never for the
        // same class as the current state; both checks throw before any field is set.
        if (facade.isSwitching()) {
            throw SwitchingException.AlreadySwitching(facade.getCurrentUIS(), this);
        }
        if (facade.getCurrentUIS() != null) {

            if (facade.getCurrentUIS().getClass() == this.getClass()) {
                // switching to a state of the same class is not allowed
                throw SwitchingException.SameState(this);
            }
        }
        // The orientation is read once here and afterwards only updated by onConfigurationChanged.
        mOrientation = facade.getContentView().getResources().getConfiguration().orientation;

        mSwitchingMessage = switchingMessage;
        mController = facade;
        mContext = facade.getContext();

        mViewsToExclude = viewsToExclude;
        // The action bar (and, if the feature is active, the fragment back stack) is cleared as
        // soon as the new state is constructed, before it is registered or appears.
        facade.clearActionBar();
        if (UIController.FeaturesUIController.ClearFragmentsBackstackOnNewUIS.isActive()) {
            facade.clearFragmentsBackstack();
        }
    }

    /**
     * @see Activity#onSaveInstanceState(Bundle)
     */
    public Bundle onSaveInstanceState() {
        return new Bundle();
    }

    void registerAtUIController() {
        // The state becomes the controller's current state here, but onAppear runs only later
        // through the appear timer.
        mController.setCurrentUIS(this, mSwitchingMessage, mViewsToExclude);

        // do this delayed to allow the current old ui state to prepare its exit plans
        mController.post(this::startTimerAppear);
    }

    /**
     * Used to change the background color of the current state
     *
     * @param backgroundColor
     *            the new background color
     * @param callAfterOnAppear
     *            should be true if this call is located inside a onAppear Method
     */
    protected final void setBackgroundColor(Integer backgroundColor, boolean callAfterOnAppear) {
        // The color is stored first so that dispatchOnAppear can apply it again once the state has
        // appeared.
        mColorBackground = backgroundColor;
        // With callAfterOnAppear set, nothing is applied before the state has appeared; the stored
        // value is applied by dispatchOnAppear instead.
        if (callAfterOnAppear && !isAppearead()) {
            return;
        }
        // A null color clears the background drawable instead of setting a color.
        if (backgroundColor == null) {
            mController.setBackgroundDrawable(null);
        } else {
            mController.setBackgroundColor(backgroundColor);
        }
    }


    /**
     * @see Activity#onRestoreInstanceState(Bundle)
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * @see Activity#onContextItemSelected(MenuItem)
     */
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Called by the UIController#onMeasure
     *
     * @see android.view.View#onMeasure(int, int)
     */
    public abstract void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * Called by the UIController
     *
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    public abstract void onLayout(boolean changed, int l, int t, int r, int b);

    /**
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Returns this ui state name. The default implementation returns the class name of this
     * ui state.
     *
     * @return the name of this ui state
     */
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * Saves the properties of this state transiently.
     *
     * @param properties
     *            the properties to save
     * @return A future to wait for that.
     */
    public ListenableFuture<Void> savePropertiesTransient(Object properties) {
        // Properties use the fixed key "UIStateProperties", so saveDataTransient with that key
        // writes the same slot.
        return mController.saveDataTransient("UIStateProperties", this, properties);
    }

    /**
     * Loads the transiently saved properties of this state.
     *
     * @return may return null
     */
    public ListenableFuture<Object> loadPropertiesTransient() {
        return mController.loadDataTransient("UIStateProperties", this);
    }

    /**
     * Saves data of this state transiently under the given key.
     *
     * @param key
     * @param data
     * @return A future to wait for that.
     */
    public ListenableFuture<Void> saveDataTransient(String key, Object data) {
        return mController.saveDataTransient(key, this, data);
    }

    /**
     * Loads the transiently saved data of this state for the given key.
     *
     * @return may return null
     */
    public ListenableFuture<Object> loadDataTransient(String key) {
        return mController.loadDataTransient(key, this);
    }

    /**
     * Called internally from the UIController
     *
     * @see Activity#onPause()
     */
    public void activityOnPause() {
    }

    /**
     * Called when the last state has disappeared.
     */
    void onLastStateDisappeared() {
        // a request that came after this state appeared, while the last one still disappeared
        if (mThisStateAppeared && mNextStateToSwitchTo != null) {
            mController.post(mNextStateToSwitchTo);
            mNextStateToSwitchTo = null;
        }
    }

    /**
     * Called internally from the UIController
     */
    public void onCrash(Thread thread, Throwable ex) {
    }

    /**
     * @see Activity#onPostCreate(Bundle)
     */
    public void activityOnPostCreate(Bundle savedInstanceState) {}

    /**
     * @see Activity#onResume()
     */
    public void activityOnResume() {}

    /**
     * This method is called when the user presses the menu button.
     * <p>
     * We don't pass the event because there are different ways to get it:</p>
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     */
    public boolean dispatchMenuButtonClick() {
        return false;
    }

    /**
     * This method is calling, when a key down event is received on the physical volume down
     * button.
     * <p>
     * We don't pass the event because there are different ways to get it:</p>
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     */
    public boolean dispatchKeyDownVolumeDownClick() {
        return false;
    }

    /**
     * This method is calling, when a key down event is received on the physical volume up
     * button.
     * <p>
     * We don't pass the event because there are different ways to get it:</p>
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     */
    public boolean dispatchKeyDownVolumeUpClick() {
        return false;
    }

    /**
     * This method is calling, when a key up event is received on the physical volume up button.
     * <p>
     * We don't pass the event because there are different ways to get it:</p>
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     */
    public boolean dispatchKeyUpVolumeUpClick() {
        return false;
    }

    /**
     * This method is calling, when a key up event is received on the physical volume down
     * button.
     * <p>
     * We don't pass the event because there are different ways to get it:</p>
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     */
    public boolean dispatchKeyUpVolumeDownClick() {
        return false;
    }

    /**
     * This method is calling, when a key down event is received on the physical 'take photo'
     * button.
     * <p>
     * We don't pass the event because there are different ways to get it:</p>
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     */
    public boolean dispatchKeyDownTakePhotoClick() {
        return false;
    }

    /**
     * This method is calling, when a key up event is received on the physical 'take photo'
     * button.
     * <p>
     * We don't pass the event because there are different ways to get it:</p>
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     */
    public boolean dispatchKeyUpTakePhotoClick() {
        return false;
    }

    /**
     * This method is calling, when the back button is pressed.
     *
     * At the current state we don't handle events, so if you want to do it, override it.
     *
     * We don't pass the event because there are different ways to get it:
     * getContext().getCurrentActivity().dispatchKeyEvent(event);
     *
     * @return Return <code>true</code> to prevent this event from being propagated further, or
     *         <code>false</code> to indicate that you have not handled this
     *         event and it
     *         should continue to be propagated.
     */
    public boolean dispatchBackButtonClick() {
        return false;
    }

    /**
     * This method contains the logic to fill the layout with life. This method is called once,
     * after
     * change of the previous ui state.
     * <p>
     * In this method the logic for filling the layout with life is provided.</p>
     */
    protected void onAppear() {}

    /**
     * This method is called once when this state disappears, right before {@link #release()}.
     */
    protected void onDisappear() {}

    /**
     * This method is releasing the current UI state and is called on a ui state switch. This
     * method removes all content, views and clears all allocated memory. Do not call this method
     * on your own as it is made to work internally!
     * <p>
     * In this method the logic for the layout cleaning must be provided.
     */
    protected abstract void release();

    /**
     * This method is called before a ui state switch. If this method returns false, the switch
     * task is executed by the caller. If it returns true, the implementation is responsible for
     * running the task, possibly asynchronously.
     *
     * @param task
     *            a task I want to execute
     * @return true if I execute the task in this method
     */
    protected abstract boolean releasePriorStateChange(Runnable task);


    /**
     * Returns this ui state configuration for the screen orientation.
     *
     * @return the configuration for an ui state.
     */
    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /**
     * Snapshot of every child the controller holds right now. Views added after this call are not
     * in the list and are not removed by removeUI.
     */
    private void setCurrentViewsToRemove() {
        final int childCount = mController.getChildCount();
        mViewsToRemove = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            mViewsToRemove[i] = mController.getChildAt(i);
        }

    }

    /**
     * Removes the views remembered for removal, except the given views.
     *
     * @param viewsToExclude
     *            the views to exclude
     */
    private void removeUI(View... viewsToExclude) {
        // A null exclusion array removes nothing. The empty varargs array (a call without
        // arguments) removes every remembered view.
        if (viewsToExclude == null) {
            return;
        }
        if (mViewsToRemove == null) {
            return;
        }
        for (View v : mViewsToRemove) {
            boolean contains = false;
            for (View viewToExclude : viewsToExclude) {
                // Views are matched by identity, not by equals.
                if (v == viewToExclude) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                // Only visible views get a disappear animation; hidden views and disabled
                // animations mean plain removal.
                if (mIsDisappearAnimEnabled && mController.areStateSwitchAnimsEnabled() && v.getVisibility() == View.VISIBLE) {
                    // has view an custom animation
                    if (v instanceof CustomSwitchingAnimation) {
                        Animation disappear = ((CustomSwitchingAnimation) v).getDisappearAnimation(mContext, mController.isGoingReverse());
                        // A custom view may return null, which removes it without any animation.
                        if (disappear != null) {
                            v.startAnimation(disappear);
                        }
                        mController.removeView(v);
                    } else {
                        // the current way to remove view + animation
                        v.startAnimation(createAnimationDisappear());
                        mController.removeView(v);
                    }
                } else {
                    //No Animation for removing view

                    mController.removeView(v);
                }
            }
        }
    }

    /**
     * Tells whether the given view is currently a child of the controller.
     *
     * @param view
     *            the view to look for
     * @return true if the view is a direct child of the controller
     */
    protected final boolean isViewExcluded(View view) {
        final int childCount = mController.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (mController.getChildAt(i) == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the UI except the given views and starts the disappear timer.
     */
    public void dispatchRelease(View... viewsToExclude) {
        // Views are removed first, then onDisappear and release follow after the disappear delay;
        // startTimerDisappear runs this at most once per state.
        removeUI(viewsToExclude);
        startTimerDisappear();
    }

    /**
     * @param OnProvideNewState
     *            provides the state to switch to
     */
    private void switchToNewState(OnSwitchState OnProvideNewState) {
        // The snapshot is taken before switchState runs, so views the new state adds later stay
        // untouched.
        setCurrentViewsToRemove();
        // mIsDisappearing becomes true only once a new state has actually been registered.
        mIsDisappearing = false;
        try {
            final AbsUserInterfaceState<?> newState;
            try {
                newState = OnProvideNewState.switchState();
            } catch (SwitchingException e1) {

                // A SwitchingException (already switching, or same state class) leaves this state
                // active and re-enables the controller.
                e1.printStackTrace();
                mController.setEnabled(true);
                return;
            } catch (Throwable e) {
                try {
                    e.printStackTrace();
                    // Other failures are rethrown wrapped in a RuntimeException unless the
                    // controller reports them as handled; the controller is re-enabled in both
                    // cases.
                    if (!mController.dispatchCriticalErrorSwitch(e)) {
                        throw new RuntimeException(e);
                    }
                } finally {
                    mController.setEnabled(true);
                }
                return;
            }
            if (newState != null) {
                newState.registerAtUIController();
                mIsDisappearing = true;
            } else {
                // No new state was provided, so this state stays active.
                mController.setEnabled(true);
            }
        } finally {

            // Runs on every path, including the early returns above, so mIsExecutingStateSwitch is
            // always cleared.
            if (!mController.isSwitching()) {
                // other states may enable/disable the view in their construction process
                mController.setEnabled(true);
            }
            mIsExecutingStateSwitch = false;
        }
    }

    /**
     * Release the current ui state visualization step (without starting a new one) so a back
     * transition is visible. The current UI state may only setGoingForward to another state if it
     * is allowed to do so, i.e. veto that.
     *
     * @param OnProvideNewState
     */
    protected final void setGoingBackward(OnSwitchState OnProvideNewState) {
        // While the controller is switching, the request is stored and posted from
        // dispatchOnAppear; only the latest stored request is kept.
        if (mController.isSwitching()) {
            // reshedule the back press until current state switch or states have been finished
            mNextStateToSwitchTo = () -> setGoingBackward(OnProvideNewState);
            return;
        }
        mIsExecutingStateSwitch = true;

        // When setGoingReverse returns true, the final step is posted with a 250 ms delay instead
        // of running at once.
        final boolean cancelled = mController.setGoingReverse();

        final Runnable doBackFinal = () -> {

            mController.setEnabled(false);

            // being backwards closes all fullscreendialogs
            FullscreenDialog.closeAllFullscreenDialogs();

           // The switch is wrapped so that releasePriorStateChange can keep it and run it later.
           RunnableOnce doSwitch = new RunnableOnce() {
               @Override
               public void runOnce() {
                   switchToNewState(OnProvideNewState);
               }
           };



            // The keyboard is closed before the state gets the chance to veto or defer the switch.
            closeKeyboard();
            // call release at the end of the veto chain
            if (!releasePriorStateChange(doSwitch)) {
                doSwitch.run();
            }
        };

        if (cancelled) {
            // navigate backward
            mController.postDelayed(doBackFinal, 250);
        } else {
            // execute synchronously when already on the main thread
            if (Looper.getMainLooper() == Looper.myLooper()) {
                doBackFinal.run();
            } else {
                mController.post(doBackFinal);
            }

        }
    }

    /**
     * Release the current ui state visualization step so the new state provided by the given
     * callback can appear. <br>
     * If the returned UIState is null, the current ui state simply keeps its ui state.
     *
     * @param OnProvideNewState
     */
    protected final void setGoingForward(OnSwitchState OnProvideNewState) {
        // Same deferral as in setGoingBackward: only the latest request is kept and posted once
        // this state has appeared.
        if (mController.isSwitching()) {
            // reshedule the switch until current state switch or states have been finished
            mNextStateToSwitchTo = () -> setGoingForward(OnProvideNewState);
            return;
        }

        mIsExecutingStateSwitch = true;


        final boolean cancelled = mController.setGoingForward();
        final Runnable doForwardFinal = () -> {

            mController.setEnabled(false);

            // switching closes all fullscreendialogs
            FullscreenDialog.closeAllFullscreenDialogs();


            RunnableOnce doSwitch = new RunnableOnce() {
                @Override
                protected void runOnce() {
                    // The switch is applied to whichever state the controller currently holds, not
                    // necessarily this instance.
                    Runnable doSwitchAsync = new RunnableOnce() {

                        @Override
                        protected void runOnce() {
                            // Calling the task while releasePriorStateChange has returned false is
                            // a contract violation and throws.
                            if (!mReleasePriorStateChangeAsync) {
                                throw new IllegalStateException("You are calling the asynchronous runnable, but you return false in releasePriorStateChange!");
                            }
                            final AbsUserInterfaceState<?> currentUIS = mController.getCurrentUIS();
                            currentUIS.switchToNewState(OnProvideNewState);
                        }
                    };

                    // mReleasePriorStateChangeAsync is still null while releasePriorStateChange is
                    // running. If doSwitch is called from inside that call, the switch is posted
                    // so that it runs after the return value has been stored.
                    if (mReleasePriorStateChangeAsync != null) {
                        doSwitchAsync.run();
                    } else {
                        mController.post(doSwitchAsync);
                    }
                }
            };


            closeKeyboard();
            // call release at the end of the veto chain


            mReleasePriorStateChangeAsync = null;
            mReleasePriorStateChangeAsync = releasePriorStateChange(doSwitch);
            if (!mReleasePriorStateChangeAsync) {
                final AbsUserInterfaceState<?> currentUIS = mController.getCurrentUIS();
                currentUIS.switchToNewState(OnProvideNewState);
            }
        };

        if (cancelled) {
            mController.postDelayed(doForwardFinal, 250);
        } else {
            // execute synchronously when already on the main thread

            if (Looper.getMainLooper() == Looper.myLooper()) {
                doForwardFinal.run();
            } else {
                mController.post(doForwardFinal);
            }

        }
    }

    /**
     * Tells whether {@link #onAppear()} of this UserInterfaceState has been dispatched.
     *
     * @return true if state has appeared
     */
    public boolean isAppearead() {
        return mThisStateAppeared;
    }

    /**
     * Tells whether {@link #onDisappear()} of this UserInterfaceState has been dispatched.
     *
     * @return true if state is disappeared
     */
    public boolean isDisappeared() {
        return mThisStateDisappeared;
    }

    /**
     * Returns whether this state is completely disappearing or disappeared. Note that itself it
     * not
     * in totally consumed state until {@link #isDisappeared()} returns {@code true}.
     *
     * @return
     */
    public boolean isDisappearingOrDisappeared() {
        return mIsDisappearing;
    }

    /**
     * Internal method to enable the controller and notify onAppear.
     *
     */
    private void dispatchOnAppear() {
        // Guard so onAppear runs at most once, even if the appear timer is started again.
        if (mThisStateAppeared) {
            return;
        }
        // The flag is set before onAppear so that setBackgroundColor(..., true) calls inside
        // onAppear take effect immediately.
        mThisStateAppeared = true;
        mController.setEnabled(true);

        onAppear();
        // The stored color is applied after onAppear, so a color set inside onAppear is the one
        // that stays.
        setBackgroundColor(mColorBackground, true);

        // A forward or backward request that arrived during the switch is started only now, after
        // this state has appeared.
        if (mNextStateToSwitchTo != null) {
            mController.post(mNextStateToSwitchTo);
            mNextStateToSwitchTo = null;
        }
    }

    private void startTimerDisappear() {
        // Only the first call schedules the disappear; later calls do nothing.
        if (mRunDisappear != null) {
            return;
        }
        mRunDisappear = () -> {
            // Order: onDisappear, then release, then the disappeared flag, then the controller
            // notification to the old states.
            onDisappear();
            release();
            mThisStateDisappeared = true;
            // Since the Controller just points to this UIS, we need to notify the old UISs
            mController.notifyCurrentStateLastStateDisappeared();
        };
        if (mIsDisappearAnimEnabled && mController.areStateSwitchAnimsEnabled()) {
            // 500 ms animation plus 150 ms offset, so release runs 650 ms after removal, once the
            // disappear animation has finished.
            mController.postDelayed(mRunDisappear,
                        ANIMATION_DURATION + 150); // +Offset

        } else {
            // no animation, run without delay
            mController.post(mRunDisappear);
        }
    }

    /* package local */void startTimerAppear() {
        // Only the first call schedules dispatchOnAppear.
        if (mRunAppear != null) {
            return;
        }
        mRunAppear = this::dispatchOnAppear;
        if (mIsAppearAnimEnabled && mController.areStateSwitchAnimsEnabled()) {

            // Same 650 ms delay (500 + 150) as the disappear timer, so onAppear runs after the
            // appear animation has finished.
            mController.postDelayed(mRunAppear,
                        ANIMATION_DURATION + 150); // +Offset
        } else {
            // no animation, run without delay
            mController.post(mRunAppear);
        }
    }

    /**
     * for the opposite of createAnimationDisappearReverse
     */
    public static Animation createAnimAppear(int width) {
        // Moves horizontally from +width to 0, e.g. with width 1080 from x = 1080 to x = 0: the
        // view enters from the right.
        TranslateAnimation animation = new TranslateAnimation(width, 0, 0, 0);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * Fly from the right side to center
     *
     */
    private Animation createAnimationAppear() {
        // While going back, views enter from the left instead.
        if (mController.isGoingReverse()) {
            return createAnimationAppearReverse();
        }
        return createAnimAppear(mController.getWidth());
    }

    /**
     * for the opposite of createAnimationDisappear
     */
    public static Animation createAnimAppearReverse(int width) {
        // Moves from -width to 0, e.g. with width 1080 from x = -1080 to x = 0: the view enters
        // from the left.
        TranslateAnimation animation = new TranslateAnimation(-width, 0, 0, 0);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * while going back. fly from the left to center
     *
     */
    private Animation createAnimationAppearReverse() {
        return createAnimAppearReverse(mController.getWidth());
    }

    /**
     * for the opposite of createAnimationAppearReverse
     */
    public static Animation createAnimDisappear(int width) {
        // Moves from 0 to -width, e.g. with width 1080 from x = 0 to x = -1080: the view leaves to
        // the left.
        TranslateAnimation animation = new TranslateAnimation(0, -width, 0, 0);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * fly out at the left side
     *
     */
    private Animation createAnimationDisappear() {
        // While going back, views leave to the right instead.
        if (mController.isGoingReverse()) {
            return createAnimationDisappearReverse();
        }
        return createAnimDisappear(mController.getWidth());
    }

    /**
     * for the opposite of createAnimationAppear
     */
    public static Animation createAnimDisappearReverse(int width) {
        // Moves from 0 to +width, e.g. with width 1080 from x = 0 to x = 1080: the view leaves to
        // the right.
        TranslateAnimation animation = new TranslateAnimation(0, width, 0, 0);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * while going back. fly out at the right side
     *
     */
    private Animation createAnimationDisappearReverse() {
        return createAnimDisappearReverse(mController.getWidth());
    }

    /**
     * @see UIController#addView(View)
     * @return false, when view could not be added
     */
    protected boolean addView(View child, int index) {
        // Once a new state has been registered over this one, this state can no longer add views.
        if (isDisappearingOrDisappeared()) {
            return false;
        }
        mController.addView(child, index);

        // add animation
        if (mIsAppearAnimEnabled && mController.areStateSwitchAnimsEnabled() && child.getVisibility() == View.VISIBLE) {

            if (child instanceof CustomSwitchingAnimation) {
                Animation appear = ((CustomSwitchingAnimation) child).getAppearAnimation(mContext, mController.isGoingReverse());
                if (appear != null) {
                    child.startAnimation(appear);
                }
            } else {
                child.startAnimation(createAnimationAppear());
            }
        }
        return true;
    }

    /**
     * Disables the appearing animation for setGoingForward the new ui state in a step
     * Should be set after this state is constructed.
     */
    protected final void disableSwitchAnimationsAppear() {
        mIsAppearAnimEnabled = false;
    }

    /**
     * Disables the disappear animation for setGoingForward the new ui state in a step
     * Should be set before calling {@link #switchToNewState(OnSwitchState)}
     */
    protected final void disableSwitchAnimationsDisappear() {
        mIsDisappearAnimEnabled = false;
    }


    /**
     * Remove a view from the current view hierarchy.
     *
     * @param child
     *            the view to remove
     * @param removeAnimated
     *            indicating if the view should be removed animated
     * @return true if success, else when view cannot be removed
     * @see UIController#removeView(android.view.View)
     */
    protected boolean removeView(View child, boolean removeAnimated) {
        if (removeAnimated) {
            // This replaces the list snapshotted by switchToNewState, so a later dispatchRelease
            // works on this single view only.
            View[] views = { child };
            mViewsToRemove = views;
            // Called with no arguments, so nothing is excluded and the view is removed, animated
            // if animations are enabled.
            removeUI();
        } else {
            mController.removeView(child);
        }
        // Always returns true, whichever branch ran.
        return true;
    }

    /**
     * @see UIController#addView(View)
     * @return false, when view could not be added
     */
    protected boolean addView(View child) {
        if (isDisappearingOrDisappeared()) {
            return false;
        }
        // Unlike addView(View, int), the child is added with MATCH_PARENT in both directions.
        mController.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // add animation
        if (mIsAppearAnimEnabled && mController.areStateSwitchAnimsEnabled() && child.getVisibility() == View.VISIBLE) {

            if (child instanceof CustomSwitchingAnimation) {
                Animation appear = ((CustomSwitchingAnimation) child).getAppearAnimation(mContext, mController.isGoingReverse());
                if (appear != null) {
                    child.startAnimation(appear);
                }
            } else {
                child.startAnimation(createAnimationAppear());
            }
        }
        return true;
    }

    /**
     * Disable the Animation for the next a state switches.
     */
    public final void disableAnimForNextStateSwitch() {
        mController.disableAnimForNextStateSwitch();
    }

    /**
     * Tells whether a state switch is currently being executed by this ui state
     *
     * @return true if a state switch is executing
     */
    public boolean isExecutingStateSwitch() {
        return mIsExecutingStateSwitch;
    }

    public boolean areAnimationsRunning() {
        // This is derived from the timer flags, not from the view animations: it is true until
        // onAppear has run, and again from registration of the next state until the disappear has
        // run.
        return !mThisStateAppeared || (mIsDisappearing && !mThisStateDisappeared);
    }

    public String getRString(int id, Object... args) {
        // Without arguments, the string is returned unformatted, so '%' in the resource is not
        // interpreted.
        if (args == null || args.length == 0) {
            return mContext.getString(id);
        }
        return String.format(mContext.getString(id), args);
    }

    /**
     * @see Activity#onConfigurationChanged(Configuration)
     */
    public void onConfigurationChanged(Configuration newConfig) {
        mOrientation = newConfig.orientation;
        // Fullscreen is used whenever the new orientation does not fit the status bar.
        mController.setWindowToFullscreen(!UtilOrientation.isOrientationFittingForStatusBar(mController.getContext()));
    }

    public boolean isOrientationPortrait() {
        return mOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isOrientationLandscape() {
        return mOrientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isOrientationSquare() {
        return mOrientation == Configuration.ORIENTATION_SQUARE;
    }

    protected void finish() {
        mController.getActivity().finish();
    }

    protected final void closeKeyboard() {
        if (mController == null) {
            return;
        }
        UtilsAndroid.closeKeyboard(mController.getContext(), mController.getWindowToken());
    }

    /**
     * @param runnable
     */
    @Deprecated
    protected void setTaskToExecuteAfterAnimation(Runnable runnable) {
        // Always logs and throws; switches must go through setGoingForward or setGoingBackward.
        RuntimeException e = new RuntimeException("This method is deprecated. Use setGoingBackward or setGoingForward instead");
        Log.e(getClass(), e);
        throw e;
    }

    /**
     * Convenient method for bringing the toolbar to the front.
     */
    protected final void bringToolBarToFront() {
        mController.bringToolBarToFront();
    }

    protected UIToolBar getToolBar() {
        return mController.getToolBar();
    }

    /**
     * Returns if this state can be added to the back state stack.
     *
     * @return
     */
    public boolean isBackStateNode() {
        return mIsBackStackNode;
    }

    /**
     * Sets if the UI state can be added to the back state stack. The default is {@code true}.
     *
     * @param isNode
     */
    public void setIsBackStackNode(boolean isNode) {
        mIsBackStackNode = isNode;
    }

    /**
     * Interface to provide the switch to a new state to release old states
     *
     */
    public interface OnSwitchState {

        /**
         * Creates the state to switch to.
         *
         * @return the new state, or null to keep the current state
         * @throws SwitchingException
         */

        AbsUserInterfaceState<?> switchState() throws SwitchingException;

    }

    

}
