/*
 * Builds a menu-bar button from a drawable and a string resource with a fixed text width; the
 * caller picks how many lines the title may take.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewIconTextFixedWidth;

/**
 * Builds the icon-and-title buttons of the menu bars.
 */
public final class UtilMenuBar {

    private static final float BUTTON_TEXT_WIDTH_DIP = 72f;

    private UtilMenuBar() {
    }

    public static ViewIconTextFixedWidth createButton(Context context, int iconResId, int titleResId, int maxTextLines) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconResId);
        // The one decoded bitmap fills both icon arguments, and the 72 dip width is turned into
        // pixels for the screen density.
        ViewIconTextFixedWidth button = new ViewIconTextFixedWidth(context, icon, icon,
                UIProperties.dipToPix(BUTTON_TEXT_WIDTH_DIP), maxTextLines);
        button.setText(titleResId);
        return button;
    }
}
