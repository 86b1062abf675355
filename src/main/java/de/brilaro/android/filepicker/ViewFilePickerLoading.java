/*
 * Shows a dimmed overlay with a progress bar and text, tracked by a set of string tags so several
 * operations can hold it open together. Enabling a tag records it and posts a runnable that shows
 * the overlay, either 300 ms later or at once. Disabling a tag cancels its pending runnables, and
 * the overlay fades out only when no tags remain. A timeout variant also schedules an automatic
 * disable. While the overlay is visible it consumes all touches, and progress updates switch
 * between a spinner and a horizontal bar.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.core.log.Log;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Layout zur Anzeige, dass ein ASynchroner Vorgang läuft. Das Layout wird abgedunkelt, damit keine Nutzerinteraktionen
 * ausgeführt werden können.
 */
class ViewFilePickerLoading extends LayoutFrame implements IFilePickerLoadingViewControl  {

    /**
     * Set to true to log each enable and disable step.
     */
    private static boolean	DEBUG	= false;

    private ProgressBar mProgressBar;

    private TextView	mTextView;
    private LinearLayout mMainLayout;
    /**
     * Tracks which kind of bar is currently attached. changeProgressBar() uses it to skip needless
     * swaps.
     */
    private boolean			mIsIndeterminate	= true;


    public ViewFilePickerLoading(Context context) {
        super(context);
        mMainLayout = new LinearLayout(context);
        mMainLayout.setOrientation(LinearLayout.VERTICAL);
        mMainLayout.setGravity(Gravity.CENTER);

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mMainLayout.addView(mProgressBar);

        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mTextView.setVisibility(View.GONE);
        mMainLayout.addView(mTextView);

        addView(mMainLayout);

        setGravity(Gravity.CENTER);
        // Semi-transparent black, so the content beneath stays visible but dimmed.
        setBackgroundColor(0xaa000000);
        setVisibility(View.GONE);
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // solange geladen wird, sind Nutzereingaben nicht möglich
        if (getVisibility() != View.VISIBLE) {
            // When not visible, the touch is not handled here.
            return false;
        }

        // Returning true without forwarding the event means no child and no view beneath receives
        // the touch.
        return true;
    }

    /**
     * mRunEnable holds the show-runnables that have not run yet, one per tag. mRunDisableTimeout
     * holds the pending automatic disables. mTags holds the tags currently active. mTimeOut is the
     * delay in milliseconds.
     */
    private HashMap<String, Runnable>	mRunEnable			= new HashMap<>();
    private HashMap<String, Runnable>	mRunDisableTimeout	= new HashMap<>();
    private HashSet<String>				mTags				= new HashSet<>();
    private long						mTimeOut			= 25000L;

    @Override
    public void enabledLoading(final String tag, final boolean isInderminate, boolean wait) {



        // A tag cannot be enabled twice. The caller must disable it first, or use the timeout
        // variant, which clears an earlier timed tag itself.
        if (mTags.contains(tag)) {
            throw new IllegalStateException("Can't enable Loading, coz tag \"" + tag
                    + "\"has been already enabled");
        }
        if (DEBUG) {
            Log.d(getClass(), "### enabledLoading: " + tag);
        }

        mTags.add(tag);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                // If the tag was disabled before this ran, its entry is already gone and nothing
                // is shown.
                if (!mRunEnable.containsKey(tag)) {
                    return;
                }

                if (DEBUG) {
                    Log.d(getClass(), "### runnable is enabeling: " + tag);
                }

                setVisibility(View.VISIBLE);
                changeProgressBar(isInderminate);
                mRunEnable.remove(tag);

            }
        };

        mRunEnable.put(tag, r);
        if (wait) {
            // If the tag is disabled within 300 ms, the runnable is removed and short operations
            // never flash the overlay.
            postDelayed(r, 300);
        }
        else {
            UIProperties.postIfNeeded(r);
        }
    }

    @Override
    public void enabledLoadingTimeout(final String tag, final boolean isInderminate, boolean wait) {

        // doppeltes Setzen verhindern
        if (mRunDisableTimeout.containsKey(tag)) {
            removeCallbacks(mRunDisableTimeout.get(tag));
            mRunDisableTimeout.remove(tag);
            disableLoading(tag);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!mRunDisableTimeout.containsKey(tag)) {
                    return;
                }

                _disableLoading(tag);

                mRunDisableTimeout.remove(tag);
            }
        };
        mRunDisableTimeout.put(tag, r);
        // The timeout is scheduled before the tag is enabled. If nothing disables the tag first,
        // it is removed after mTimeOut, which is 25000 ms.
        postDelayed(r, mTimeOut);
        enabledLoading(tag, isInderminate, wait);
    }

    @Override
    public void disableLoading(String tag) {

        // Disabling an unknown tag, or one the timeout already removed, is only logged.
        if (!mTags.contains(tag)) {
            Log.w(getClass(), "Tag \"" + tag + "\" does not exist");
            return;
        }

        _disableLoading(tag);
    }

    /**
     * Skips the tag check. It removes the tag and cancels both of its pending runnables, so
     * neither a late show nor a late timeout can run.
     */
    public void _disableLoading(final String tag) {
        mTags.remove(tag);

        if (DEBUG) {
            Log.d(getClass(), "### disableLoading: " + tag);
        }

        if (mRunDisableTimeout.containsKey(tag)) {
            removeCallbacks(mRunDisableTimeout.get(tag));
            mRunDisableTimeout.remove(tag);
        }
        if (mRunEnable.containsKey(tag)) {
            removeCallbacks(mRunEnable.get(tag));
            mRunEnable.remove(tag);
        }

        // Other tags keep the overlay up. Example: with tags A and B active, disabling A logs an
        // error, returns, and leaves B showing.
        if (!mTags.isEmpty()) {
            // hier behandeln wir es als Fehler!
            Log.e(getClass(), "disableLoading: Tags are not empty!: " + tag
                    + " remaining tags are: " + mTags.toString());
            return;
        }
        //
        // Setting texts to DefaultValues
        //
        if (mTextView != null) {
            mTextView.setText("");
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
        }

        // If the show-runnable was cancelled before it ran, the overlay never appeared and no fade
        // is needed.
        if (getVisibility() != VISIBLE) {
            return;
        }

        if (DEBUG) {
            Log.d(getClass(), "### disabeling: " + tag);
        }



        // Fades from fully opaque to transparent while the view is set to GONE.
        AlphaAnimation r = new AlphaAnimation(1.0f, 0.0f);
        UIProperties.SetDefaultSettingsAnimation(r);
        setAnimation(r);
        setVisibility(View.GONE);
    }

    @Override
    public void setProgress(String tag, float prog, int overAllDTOs) {

        if (!mTags.contains(tag)) {
            Log.e(getClass(), "Tag \"" + tag + "\" does not exist");
            return;
        }

        // A value of -1 or anything from 1 up means indeterminate. Otherwise a fraction becomes a
        // percent, so 0.42 sets progress 42.
        if (prog == -1 || prog >= 1) {
            if (!mIsIndeterminate) {
                changeProgressBar(true);
            }
        }
        else {
            if (mIsIndeterminate) {
                changeProgressBar(false);
            }
            mProgressBar.setProgress((int) (prog * 100));
        }


        // The count text is set in both modes, but it is visible only while the horizontal bar is
        // shown.
        if (mTextView != null) {
            mTextView.setText(getContext().getString(R.string.file_picker_loading_dto_progress,
                    overAllDTOs));
        }
    }

    @Override
    public boolean isLoadingEnabled() {
        return !mTags.isEmpty();
    }

    @Override
    public boolean isLoadingEnabled(String tag) {
        return mTags.contains(tag);
    }

    /**
     * Replaces the ProgressBar widget instead of changing it, because the style is fixed when the
     * bar is created. Inserting at index 0 keeps the bar above the text.
     */
    private void changeProgressBar(boolean isIndeterminate) {

        if (isIndeterminate == mIsIndeterminate) {
            return;
        }
        mMainLayout.removeView(mProgressBar);
        if (isIndeterminate) {

            mProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
            mMainLayout.addView(mProgressBar, 0);
            mIsIndeterminate = true;

            mTextView.setVisibility(View.GONE);
        }
        else {
            mProgressBar = new ProgressBar(getContext(), null,
                    android.R.attr.progressBarStyleHorizontal);
            // The maximum of 100 matches the percent scaling in setProgress().
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
            mMainLayout.addView(mProgressBar, 0);
            mIsIndeterminate = false;

            mTextView.setVisibility(View.VISIBLE);
        }
        mProgressBar.setIndeterminate(mIsIndeterminate);
    }
}
