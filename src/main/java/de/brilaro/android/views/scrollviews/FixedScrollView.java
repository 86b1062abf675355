package de.brilaro.android.views.scrollviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scroll view that stays where the user left it: a child taking the focus does not scroll it.
 * Listeners hear of every scroll.
 */
public class FixedScrollView extends ScrollView implements ScrollViewListenerItf {
    private final List<ScrollChangedListener> mListeners = new CopyOnWriteArrayList<>();

    public FixedScrollView(Context context) {
        super(context);
    }

    public FixedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addOnScrollChangedListener(ScrollChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnScrollChangedListener(ScrollChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ScrollChangedListener listener : mListeners) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // the plain scroll view would scroll the focused view into sight here
        int y = getScrollY();
        super.requestChildFocus(child, focused);
        if (getScrollY() != y) {
            scrollTo(getScrollX(), y);
        }
    }
}
