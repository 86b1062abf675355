/*
 * Holds the icon typeface: init loads it from the assets, and getMaterialIcons returns it.
 */
package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.graphics.Typeface;

import org.slf4j.LoggerFactory;

/**
 * The icon font of the app (assets/fonts/MaterialIcons-Regular.ttf), loaded once at start.
 */
public final class MFont {
    public static final String MATERIAL_ICONS = "fonts/MaterialIcons-Regular.ttf";

    /**
     * Starts as the default typeface, so callers before init or after a failed load get plain
     * text, never null. volatile makes the loaded font visible to other threads.
     */
    private static volatile Typeface sMaterialIcons = Typeface.DEFAULT;

    private MFont() {
    }

    public static void init(Context context) {
        try {
            sMaterialIcons = Typeface.createFromAsset(context.getAssets(), MATERIAL_ICONS);
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(MFont.class).warn("the icon font {} is missing, icons show as text", MATERIAL_ICONS);
        }
    }

    public static Typeface getMaterialIcons() {
        return sMaterialIcons;
    }
}
