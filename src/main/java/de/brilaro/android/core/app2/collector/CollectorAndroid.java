/*
 * Gathers the device, system, package, version, memory and screen facts into one newline-separated
 * text and writes it as "android.txt" through the collector context while a crash report is built.
 * The stored context is its only state, and collect reads every value fresh on each call.
 */
package de.brilaro.android.core.app2.collector;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import std.services.services.ServiceCrashDataCollector;

/**
 * Adds "android.txt" to a crash report: the device, the android version, the app version, the
 * memory the app may use and the screen.
 */
public class CollectorAndroid implements ServiceCrashDataCollector.DataCollector {
    private final Context mContext;

    public CollectorAndroid(Context context) {
        // Keeps the application context when there is one, so the collector does not hold the
        // activity or other context that was passed in. It falls back to the given context when
        // getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void collect(ServiceCrashDataCollector.CollectorContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("android: ").append(Build.VERSION.RELEASE).append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("package: ").append(mContext.getPackageName()).append('\n');
        try {
            // A missing package entry does not abort the report: the catch writes "version:
            // unknown" and collection goes on.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            sb.append("version: ").append(info.versionName).append(" (").append(info.getLongVersionCode()).append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("version: unknown\n");
        }
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getSystemService can return null; then the memory line is left out instead of failing
        // the whole report.
        if (am != null) {
            sb.append("memory class: ").append(am.getMemoryClass()).append(" MB, large: ").append(am.getLargeMemoryClass()).append(" MB\n");
        }
        DisplayMetrics m = mContext.getResources().getDisplayMetrics();
        sb.append("screen: ").append(m.widthPixels).append('x').append(m.heightPixels).append(", density ").append(m.density).append('\n');
        context.write("android.txt", (Object) sb.toString());
    }
}
