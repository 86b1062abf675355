/*
 * Passes each scroll position change of a ScrollView to one optional listener, after the
 * ScrollView's own handling.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A scroll view that tells a listener when it scrolls.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Holds a single listener: setting another replaces it, and null stops the callbacks.
     */
    private ScrollListener mScrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public void setScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The super call comes first, so the scroll view has updated its own state before the
        // listener sees it.
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollListener != null) {
            mScrollListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
