package de.brilaro.android.core.app2.service;

import android.util.Log;

import std.services.services.ServiceCrashHandler;

/**
 * The app's handler of uncaught exceptions: it writes the crash to the android log before the
 * listeners file their reports and the system's handler ends the app.
 */
public class ServiceAndroidCrashHandler extends ServiceCrashHandler {
    private static final String TAG = "Crash";

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "uncaught in thread " + (t == null ? "-" : t.getName()), e);
        super.uncaughtException(t, e);
    }
}
