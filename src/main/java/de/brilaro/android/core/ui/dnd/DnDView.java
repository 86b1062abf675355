package de.brilaro.android.core.ui.dnd;

import android.content.Context;
import android.view.View;

/**
 * The view that follows the finger during a drag. Its state tells how the drag goes.
 */
public class DnDView extends View {
    /**
     * dragging, not over a target that takes it
     */
    public static final int STATE_DRAGGING = 1;
    /**
     * over a target that takes it
     */
    public static final int STATE_OVER_TARGET = 2;
    /**
     * dropped on a target
     */
    public static final int STATE_DROPPED = 3;
    /**
     * dropped where nothing takes it
     */
    public static final int STATE_CANCELLED = 4;

    protected int mState = STATE_DRAGGING;

    public DnDView(Context context) {
        super(context);
    }

    public int getState() {
        return mState;
    }

    /**
     * @param jumpTo true: without animation
     */
    public void switchState(int state, boolean jumpTo) {
        mState = state;
        invalidate();
    }
}
