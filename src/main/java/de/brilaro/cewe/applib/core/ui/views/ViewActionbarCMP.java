/*
 * Static factory for an action bar view that holds only the application's icon, vertically
 * centered at the start edge of a FrameLayout.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * Action bar contents for the photo cloud screens.
 */
public final class ViewActionbarCMP {
    private ViewActionbarCMP() {
    }

    /**
     * Only the logo (the app icon), at the left.
     */
    public static View createOnlyLeftLogo(UIController<?> controller) {
        FrameLayout bar = new FrameLayout(controller.getContext());
        ImageView logo = new ImageView(controller.getContext());
        // Uses the icon resource declared for the whole application, so no separate logo image is
        // needed.
        logo.setImageResource(controller.getContext().getApplicationInfo().icon);
        logo.setAdjustViewBounds(true);
        int p = UIProperties.dipToPix(8);
        logo.setPadding(p, p, p, p);
        // Full bar height together with adjustViewBounds lets the image scale to the bar's height
        // while its width follows the image's aspect ratio.
        bar.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
        return bar;
    }
}
