package de.brilaro.cewe.applib.core.ui.views;

import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * Action bar contents for the screens besides the start screen.
 */
public final class ViewActionbarCustomSC {
    private ViewActionbarCustomSC() {
    }

    /**
     * An empty bar: no logos (the navigation of the action bar stays).
     */
    public static View createWithoutLogos(UIController<?> controller) {
        return new FrameLayout(controller.getContext());
    }
}
