package de.brilaro.android.views;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;

/**
 * A vertical list to pick one item from, like a wheel: one item is the selected one (drawn
 * selected). A tap on another item makes that one selected and scrolls it to the top of the view;
 * a tap on the selected item confirms it. The listener hears both.
 */
public class MVW_Wheelspinner<A extends Adapter> extends MVW_ScrollListVert<A> {

    /**
     * Hears the taps on the items.
     */
    public interface OnItemClickedListener {
        /**
         * The selected item was tapped (the choice is confirmed).
         */
        void onSelectedItemClicked(Adapter adapter, int position);

        /**
         * Another item was tapped; it is the selected one now.
         */
        void onItemClicked(Adapter adapter, int position);
    }

    private OnItemClickedListener mListener;
    private int mSelectedPosition = -1;

    public MVW_Wheelspinner(Context context) {
        super(context);
        setChildrenClickable(true);
        getClickedHandler().registerListner((view, position) -> onTapped(position));
    }

    public void setOnItemClickedListener(OnItemClickedListener listener) {
        mListener = listener;
    }

    /**
     * @return the position of the selected item, or -1
     */
    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Makes the item the selected one and scrolls it into view (the listener does not hear of it).
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        refreshSelection();
        if (position >= 0) {
            forceScrollToItemByPosition(position);
        }
    }

    private void onTapped(int position) {
        A adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        if (position == mSelectedPosition) {
            if (mListener != null) {
                mListener.onSelectedItemClicked(adapter, position);
            }
            return;
        }
        setSelectedPosition(position);
        if (mListener != null) {
            mListener.onItemClicked(adapter, position);
        }
    }

    private void refreshSelection() {
        for (int i = 0; i < getModview().getChildCount(); i++) {
            View c = getModview().getChildAt(i);
            Integer p = getModview().getViewPositionByItemId(c.getId());
            c.setSelected(p != null && p == mSelectedPosition);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        refreshSelection();
    }
}
