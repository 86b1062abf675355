package de.brilaro.cewe.applib.core.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Html.fromHtml with flags on every platform version (older ones ignore the flags).
 */
public final class WDYHtml {

    private WDYHtml() {
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, flags, imageGetter, tagHandler);
        }
        return Html.fromHtml(source, imageGetter, tagHandler);
    }
}
