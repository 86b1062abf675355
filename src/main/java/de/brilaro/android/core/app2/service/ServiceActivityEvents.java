/*
 * Fans out one activity's life-cycle, intent, result, permission, key, back and menu events to a
 * copy-on-write list of callbacks, in registration order. Resume and pause also update mResumed
 * and a change counter. register uses these two to replay the current state once to a late
 * callback on the main thread. The activity has to forward each event from its matching method.
 * dispatchDestroy drops every callback after telling them, so no registration outlives the destroy
 * event.
 */
package de.brilaro.android.core.app2.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the life-cycle events of one activity to registered callbacks. The activity calls the
 * dispatch methods from its own life-cycle methods on the main thread.
 * <p>
 * Resume and pause are also kept ("buffered"): a callback registered later gets
 * {@link ActivityEventCallback#onBufferedResume} or {@link ActivityEventCallback#onBufferedPause}
 * at once for the state the activity is in, then for every later change.
 */
public class ServiceActivityEvents<A extends Activity> {
    private final A mActivity;
    /**
     * Copy-on-write lets callbacks register or unregister, even themselves, while a dispatch loop
     * runs. Each loop walks the snapshot taken when it began.
     */
    private final List<ActivityEventCallback<A>> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Stays null until the first resume or pause, so register can tell "no state yet" from
     * "paused" and replays nothing in the first case.
     */
    private volatile Boolean mResumed;
    /**
     * Incremented on each resume and pause. A posted replay compares it with the value read at
     * register time and drops itself if a newer state came in, because the dispatch loop has then
     * already told the callback.
     */
    private volatile int mStateChanges;

    public ServiceActivityEvents(A activity) {
        mActivity = activity;
    }

    public A getActivity() {
        return mActivity;
    }

    /**
     * @return true if the activity is between resume and pause
     */
    public boolean isResumed() {
        return Boolean.TRUE.equals(mResumed);
    }

    public void register(ActivityEventCallback<A> callback) {
        mCallbacks.add(callback);
        // Read right after the callback is added. Any later resume or pause both reaches the
        // callback through the loop and changes the counter, so the replay can tell it is stale.
        final int stateChanges = mStateChanges;
        if (mResumed != null) {
            Runnable replay = () -> {
                // Skips the replay when the callback was unregistered before a posted replay ran,
                // when there is no state yet, or when a newer state was already dispatched.
                // Example: a background thread registers while the counter is 3, then a pause
                // makes it 4; the posted replay compares 3 with 4 and does nothing.
                if (!mCallbacks.contains(callback) || mResumed == null || stateChanges != mStateChanges) {
                    return;
                }
                if (mResumed) {
                    callback.onBufferedResume(mActivity);
                } else {
                    callback.onBufferedPause(mActivity);
                }
            };
            // On the main thread the replay runs at once, before register returns. From any other
            // thread it is posted, so the replay itself always runs on the main thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                replay.run();
            } else {
                mMain.post(replay);
            }
        }
    }

    public void unregister(ActivityEventCallback<A> callback) {
        mCallbacks.remove(callback);
    }

    public void dispatchCreate(Bundle savedInstanceState) {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityCreate(mActivity, savedInstanceState);
        }
    }

    public void dispatchPostCreate(Bundle savedInstanceState) {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityPostCreate(mActivity, savedInstanceState);
        }
    }

    public void dispatchStart() {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityStart(mActivity);
        }
    }

    public void dispatchResume() {
        // State and counter change before the loop. A callback that registers from inside this
        // loop is not in the loop's snapshot, but its own replay gives it onBufferedResume exactly
        // once.
        mResumed = true;
        mStateChanges++;
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityResume(mActivity);
            // Each callback gets the plain event and the buffered one back to back, so buffered
            // listeners see live changes the same way they see a replay.
            c.onBufferedResume(mActivity);
        }
    }

    public void dispatchPause() {
        mResumed = false;
        mStateChanges++;
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityPause(mActivity);
            c.onBufferedPause(mActivity);
        }
    }

    public void dispatchStop() {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityStop(mActivity);
        }
    }

    public void dispatchDestroy() {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityDestroy(mActivity);
        }
        // Clearing after the destroy loop means later dispatches reach nobody and no callback
        // stays referenced from here. mResumed keeps its last value.
        mCallbacks.clear();
    }

    public void dispatchNewIntent(Intent intent) {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onNewIntent(mActivity, intent);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onActivityResult(mActivity, requestCode, resultCode, data);
        }
    }

    public void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityEventCallback<A> c : mCallbacks) {
            c.onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
        }
    }

    /**
     * @return true if a callback consumed the back press; later callbacks are not asked
     */
    public boolean dispatchBackPressed() {
        // Registration order sets the priority: the earliest registered callback that returns true
        // wins. With no callbacks the result is false.
        for (ActivityEventCallback<A> c : mCallbacks) {
            if (c.onBackPressed(mActivity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if a callback consumed the key event; later callbacks are not asked
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        for (ActivityEventCallback<A> c : mCallbacks) {
            if (c.onKeyEvent(mActivity, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if any callback filled the menu
     */
    public boolean dispatchCreateOptionsMenu(Menu menu) {
        boolean show = false;
        for (ActivityEventCallback<A> c : mCallbacks) {
            // The non-short-circuit |= lets every callback add its items, even after an earlier
            // one returned true.
            show |= c.onCreateOptionsMenu(mActivity, menu);
        }
        return show;
    }

    /**
     * @return true if a callback handled the item; later callbacks are not asked
     */
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        for (ActivityEventCallback<A> c : mCallbacks) {
            if (c.onOptionsItemSelected(mActivity, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * During dispatch, buffered resume and pause follow right after their plain counterparts, and
     * they also fire once at registration for the current state. All other methods fire only on
     * live events.
     */
    public interface ActivityEventCallback<A extends Activity> {
        void onActivityCreate(A activity, Bundle savedInstanceState);

        void onActivityPostCreate(A activity, Bundle savedInstanceState);

        void onActivityStart(A activity);

        void onActivityResume(A activity);

        void onActivityPause(A activity);

        void onActivityStop(A activity);

        void onActivityDestroy(A activity);

        void onBufferedResume(A activity);

        void onBufferedPause(A activity);

        void onNewIntent(A activity, Intent intent);

        void onActivityResult(A activity, int requestCode, int resultCode, Intent data);

        void onRequestPermissionsResult(A activity, int requestCode, String[] permissions, int[] grantResults);

        boolean onBackPressed(A activity);

        boolean onKeyEvent(A activity, KeyEvent event);

        boolean onCreateOptionsMenu(A activity, Menu menu);

        boolean onOptionsItemSelected(A activity, MenuItem item);
    }

    /**
     * A callback that ignores every event; override the ones of interest.
     */
    public abstract static class AbsActivityEventCallback<A extends Activity> implements ActivityEventCallback<A> {
        @Override
        public void onActivityCreate(A activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPostCreate(A activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStart(A activity) {
        }

        @Override
        public void onActivityResume(A activity) {
        }

        @Override
        public void onActivityPause(A activity) {
        }

        @Override
        public void onActivityStop(A activity) {
        }

        @Override
        public void onActivityDestroy(A activity) {
        }

        @Override
        public void onBufferedResume(A activity) {
        }

        @Override
        public void onBufferedPause(A activity) {
        }

        @Override
        public void onNewIntent(A activity, Intent intent) {
        }

        @Override
        public void onActivityResult(A activity, int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onRequestPermissionsResult(A activity, int requestCode, String[] permissions, int[] grantResults) {
        }

        @Override
        public boolean onBackPressed(A activity) {
            return false;
        }

        @Override
        public boolean onKeyEvent(A activity, KeyEvent event) {
            return false;
        }

        @Override
        public boolean onCreateOptionsMenu(A activity, Menu menu) {
            return false;
        }

        @Override
        public boolean onOptionsItemSelected(A activity, MenuItem item) {
            return false;
        }
    }
}
