package de.brilaro.android.core.api;

import android.os.Build;

/**
 * The android API level of the device.
 */
public class API {
    public static final int SDK_CURRENT = Build.VERSION.SDK_INT;

    public static int getSdkVersion() {
        return SDK_CURRENT;
    }

    public static boolean isGingerbread() {
        return SDK_CURRENT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isHoneycomb() {
        return SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
