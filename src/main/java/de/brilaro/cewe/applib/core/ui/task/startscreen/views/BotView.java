package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.graphics.Color;
import android.widget.FrameLayout;

/**
 * A bottom page of a screen's vertical pager (page 1 and later): an opaque white frame for the
 * page's content.
 */
public class BotView extends FrameLayout {

    public BotView(ICeweScreen pCeweScreen) {

        super(pCeweScreen.getContext());
        setBackgroundColor(Color.WHITE);
    }
}
