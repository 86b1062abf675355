/*
 * Shows the dragged view over a screen and moves it with the finger: dragStart attaches the
 * transferable's view, onDrag moves it, dragEnter and dragExit switch its look, and dragDropEnd
 * shows the outcome and later removes the view.
 */
package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The layer above a screen that shows the dragged view under the finger.
 */
public class DnDViewLayer extends FrameLayout {
    private int mOffsetX;
    private int mOffsetY;
    private DnDView mView;

    public DnDViewLayer(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * The distance from the coordinates of the drag events to those of this layer.
     */
    public void setOffset(int x, int y) {
        mOffsetX = x;
        mOffsetY = y;
    }

    public void dragStart(DnDEvent event) {
        DnDView view = event.getTransferable().getDnDView();
        if (view == null) {
            return;
        }
        // A previous dragged view that is still held (no dragDropEnd came) is removed before the
        // new one is added.
        if (mView != null && mView != view) {
            removeView(mView);
        }
        mView = view;
        // addView fails on a view that already has a parent, so any other parent gives it up
        // first; if the view is already ours it stays.
        if (view.getParent() instanceof ViewGroup && view.getParent() != this) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getParent() == null) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        view.setVisibility(View.VISIBLE);
        view.switchState(DnDView.STATE_DRAGGING, true);
        follow(event);
    }

    public void onDrag(DnDEvent event) {
        follow(event);
    }

    public void dragEnter(DnDEvent event) {
        if (mView != null) {
            mView.switchState(DnDView.STATE_OVER_TARGET, false);
        }
    }

    public void dragExit(DnDEvent event) {
        if (mView != null) {
            mView.switchState(DnDView.STATE_DRAGGING, false);
        }
    }

    public void dragDropEnd(DnDEvent event) {
        if (mView == null) {
            return;
        }
        DnDView view = mView;
        mView = null;
        view.switchState(event.isDropped() ? DnDView.STATE_DROPPED : DnDView.STATE_CANCELLED, false);
        // Removal waits 250 ms so the end animation can play; it is skipped if the same view has
        // become the dragged one again in the meantime.
        postDelayed(() -> {
            if (view != mView) {
                removeView(view);
            }
        }, 250);
    }

    /**
     * Centres the dragged view on the finger.
     */
    private void follow(DnDEvent event) {
        if (mView == null) {
            return;
        }
        // Example: x 100, offset 20 and width 60 give a translation of 100 + 20 - 30 = 90, which
        // puts the view's centre on the finger.
        mView.setTranslationX(event.getX() + mOffsetX - mView.getWidth() / 2f);
        mView.setTranslationY(event.getY() + mOffsetY - mView.getHeight() / 2f);
    }
}
