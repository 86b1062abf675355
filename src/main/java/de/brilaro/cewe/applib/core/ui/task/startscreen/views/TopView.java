package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Page 0 of a screen's vertical pager. Its content fills the page and scrolls only when the view
 * is made scrollable: while bottom pages follow, a vertical swipe has to page to them instead.
 * Taps still reach the content either way.
 */
public class TopView extends ScrollView {

    private final boolean mScrollable;

    public TopView(ICeweScreen pCeweScreen, boolean pScrollable) {

        super(pCeweScreen.getContext());
        mScrollable = pScrollable;
        setFillViewport(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        return mScrollable && super.onTouchEvent(ev);
    }
}
