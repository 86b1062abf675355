package de.brilaro.android.views.scrollviews;

/**
 * A scroll view that tells listeners when it scrolls.
 */
public interface ScrollViewListenerItf {
    interface ScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    void addOnScrollChangedListener(ScrollChangedListener listener);

    void removeOnScrollChangedListener(ScrollChangedListener listener);
}
