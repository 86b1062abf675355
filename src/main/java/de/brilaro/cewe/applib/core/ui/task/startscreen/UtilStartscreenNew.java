package de.brilaro.cewe.applib.core.ui.task.startscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers where the user was on the start screen: the selection that the start screen shows
 * again at the next start, and the scroll position of each page.
 */
public final class UtilStartscreenNew {
    private static final String PREFS          = "startscreen";
    private static final String KEY_SELECTION  = "selection";
    private static final String PREFIX_SCROLL  = "scroll.";

    private UtilStartscreenNew() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveStartScreenSelectionState(Context context, String selection) {
        prefs(context).edit().putString(KEY_SELECTION, selection).apply();
    }

    /**
     * @return the saved selection or null
     */
    public static String loadStartScreenSelectionState(Context context) {
        return prefs(context).getString(KEY_SELECTION, null);
    }

    /**
     * The start screen begins at its main page next time.
     */
    public static void clearSavedStartScreenSelectionState(Context context) {
        prefs(context).edit().remove(KEY_SELECTION).apply();
    }

    public static void saveLastStartScreenScrollPos(Context context, String page, int scrollY) {
        prefs(context).edit().putInt(PREFIX_SCROLL + page, scrollY).apply();
    }

    /**
     * @return the saved scroll position of the page, 0 if none
     */
    public static int loadLastStartScreenScrollPos(Context context, String page) {
        return prefs(context).getInt(PREFIX_SCROLL + page, 0);
    }
}
