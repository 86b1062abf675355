package de.brilaro.android.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.core.concurrent.SimpleCondition;

import std.annotations.NotInMain;

/**
 * Sometimes we always want to execute an activity in a modal way but as only the start
 * activity given by the system also wait for the activity return, its simpler to give a helper
 * for this purpose. This class implements a special fragment, which has to be added to any
 * fragment hierarchy of your application which is used to launch other activities.
 *
 *
 *
 */
public class ActivityLaunchFragment extends Fragment {
    int mRequestCode;
    int mResultCode;
    Intent mData;

    boolean mIsInterruptOnDestroy = false;
    SimpleCondition mActivityReturned = new SimpleCondition();

    public ActivityLaunchFragment() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the super call and never wake the waiting
        // thread.
        if (requestCode == mRequestCode) {
            mResultCode = resultCode;
            mData = data;
            mActivityReturned.signal();
        }
    }

    /**
     * Call this and interrupt when this fragment has been destroyed. If the activity finishes with
     * a code not equal to Activity.RESULT_OK an ActivityLaunchFailedException with the given
     * result code is thrown
     * @param intent
     * @param requestCode
     * @return
     * @throws InterruptedException
     * @throws ActivityLaunchFailedException
     */
    @NotInMain
    public Intent waitForActivityResult(final Intent intent, int requestCode) throws InterruptedException,
            ActivityLaunchFailedException {

        // Stored before the launch so the result can be matched by onActivityResult.
        mRequestCode = requestCode;
        // The launch is posted to the main thread while this thread blocks. The caller must not be
        // the main thread, since onActivityResult is delivered there and could never signal.
        main.run(() -> startActivityForResult(intent, requestCode));
        mActivityReturned.await();

        // Set by onDestroy, so a waiter woken by the fragment's destruction leaves with an
        // InterruptedException instead of reading a stale result.
        if (mIsInterruptOnDestroy) {
            throw new InterruptedException();
        }
        if (mResultCode != Activity.RESULT_OK) {
            throw new ActivityLaunchFailedException(mResultCode, mData);
        }
        return mData;
   }

    @Override
    public void onDestroy() {
        // The flag is set before the signal so the woken waiter is sure to see it.
        mIsInterruptOnDestroy = true;
        mActivityReturned.signal();
        super.onDestroy();
    }
}
