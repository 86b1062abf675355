package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.graphics.Color;
import android.widget.ScrollView;

/**
 * A bottom page of a screen's vertical pager that shows a product in a scrolling column. The
 * pager hands touches of bottom pages on to them, so the column scrolls inside the page; its
 * anchor is the start of the product, where the page is put back whenever it is paged to.
 */
public class BotProductView extends ScrollView {

    public BotProductView(ICeweScreen pCeweScreen) {

        super(pCeweScreen.getContext());
        setBackgroundColor(Color.WHITE);
    }

    public void scrollToAnchor() {

        smoothScrollTo(0, 0);
    }
}
