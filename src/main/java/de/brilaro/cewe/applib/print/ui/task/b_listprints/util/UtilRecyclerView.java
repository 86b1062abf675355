package de.brilaro.cewe.applib.print.ui.task.b_listprints.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;

/**
 * Touch helpers for the print list.
 */
public final class UtilRecyclerView {

    /**
     * Told that the user swiped an item away.
     */
    public interface OnItemDismissed {
        void onItemDismissed(int position);
    }

    private UtilRecyclerView() {
    }

    /**
     * @return a helper that lets the user swipe items to either side to remove them; attach it to
     * the list
     */
    public static ItemTouchHelper createSwipeToDismissItemHandler(Context context, OnItemDismissed onDismissed) {
        return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                onDismissed.onItemDismissed(viewHolder.getAdapterPosition());
            }
        });
    }

    /**
     * Runs the action when the next touch of the list ends (lifted or cancelled); that touch does
     * not reach the list's items.
     */
    public static void interceptNextTouchUpEvent(RecyclerView recyclerView, Runnable action) {
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                onTouchEvent(rv, e);
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                int a = e.getActionMasked();
                if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                    rv.removeOnItemTouchListener(this);
                    action.run();
                }
            }
        });
    }
}
