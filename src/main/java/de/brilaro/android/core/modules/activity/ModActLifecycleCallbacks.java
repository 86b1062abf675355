/*
 * Activity module that keeps a list of callbacks, guarded by the object's lock, and forwards
 * pause, resume and destroy to them. Each dispatch iterates a snapshot taken under the lock.
 * Callbacks therefore run without the lock held and may register or unregister while a dispatch
 * runs. Destroy empties the list, so the module starts with no callbacks afterwards.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.core.modules.application.AbsModule;

/**
 * Activity module that tells registered callbacks of pause, resume and destroy of its activity
 * (deprecated android module system). Equal callbacks are registered once.
 */
@Deprecated
public class ModActLifecycleCallbacks extends AbsModule {
    public static final String MOD_ID = "de.brilaro.android.core.modules.activity.ModActLifecycleCallbacks";

    public interface ActivityLifecycleCallback {
        void onDestroy(Activity activity);

        void onPause(Activity activity);

        void onResume(Activity activity);
    }

    private final List<ActivityLifecycleCallback> mCallbacks = new ArrayList<>();

    public ModActLifecycleCallbacks() {
        super(MOD_ID);
    }

    public synchronized void register(ActivityLifecycleCallback callback) {
        // Matching uses equals, so a second registration of an equal callback is ignored and one
        // unregister removes it.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public synchronized void unregister(ActivityLifecycleCallback callback) {
        mCallbacks.remove(callback);
    }

    private synchronized List<ActivityLifecycleCallback> copy() {
        return new ArrayList<>(mCallbacks);
    }

    public void dispatchPause(Activity activity) {
        for (ActivityLifecycleCallback c : copy()) {
            c.onPause(activity);
        }
    }

    public void dispatchResume(Activity activity) {
        for (ActivityLifecycleCallback c : copy()) {
            c.onResume(activity);
        }
    }

    /**
     * Tells the callbacks and forgets them (the activity is gone).
     */
    public void dispatchDestroy(Activity activity) {
        // The list is cleared before the callbacks run, so a callback registered inside onDestroy
        // stays registered.
        List<ActivityLifecycleCallback> l = copy();
        synchronized (this) {
            mCallbacks.clear();
        }
        for (ActivityLifecycleCallback c : l) {
            c.onDestroy(activity);
        }
    }
}
