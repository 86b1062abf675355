package de.brilaro.cewe.applib_book.maic.model;

import android.content.Context;

/**
 * The MAIC events of the photo book parts; whether they are sent is a switch that the app keeps
 * across starts.
 */
public class MaicService {
    private static final String PREFS       = "maic";
    private static final String KEY_ENABLED = "enabled";

    public static boolean isMaicEnabled(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public static void setMaicEnabled(Context context, boolean enabled) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }
}
