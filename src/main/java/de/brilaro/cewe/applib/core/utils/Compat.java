package de.brilaro.cewe.applib.core.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.brilaro.cewe.applib.core.AbsActivityCewe;

/**
 * Calls that differ between the platform versions and stores the app runs on.
 */
public final class Compat {

    private Compat() {
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Opens the app's page in the store app, or in the browser if no store app is there.
     */
    public static void openAppStore(AbsActivityCewe<?> activity) {
        String packageName = activity.getWDYApplication().getBuildPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
