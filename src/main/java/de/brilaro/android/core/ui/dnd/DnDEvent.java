package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

/**
 * A step of a drag: where the finger is, what is dragged, from where and over which target.
 */
public class DnDEvent {
    private final DragSource mSource;
    private final Transferable mTransferable;
    private final MotionEvent mMotionEvent;
    private final DropTarget mTarget;
    private final boolean mDropped;
    private Runnable mRejector;

    public DnDEvent(DragSource source, Transferable transferable, MotionEvent motionEvent, DropTarget target, boolean dropped) {
        mSource = source;
        mTransferable = transferable;
        mMotionEvent = motionEvent;
        mTarget = target;
        mDropped = dropped;
    }

    /**
     * Set by the context: what {@link #rejectDrag()} does.
     */
    DnDEvent setRejector(Runnable rejector) {
        mRejector = rejector;
        return this;
    }

    /**
     * Ends the drag this event belongs to without a drop (if it still runs); the source hears
     * dragDropEnd. Call on the main thread, also later (e.g. posted).
     */
    public void rejectDrag() {
        if (mRejector != null) {
            mRejector.run();
        }
    }

    /**
     * @return true at the end of a drag whose data a target took (same as {@link #isDropped()})
     */
    public boolean wasDropSuccessful() {
        return mDropped;
    }

    public DragSource getSource() {
        return mSource;
    }

    public Transferable getTransferable() {
        return mTransferable;
    }

    public MotionEvent getMotionEvent() {
        return mMotionEvent;
    }

    /**
     * @return the target under the finger, or null
     */
    public DropTarget getTarget() {
        return mTarget;
    }

    /**
     * @return true at the end of a drag whose data a target took
     */
    public boolean isDropped() {
        return mDropped;
    }

    public float getX() {
        return mMotionEvent.getX();
    }

    public float getY() {
        return mMotionEvent.getY();
    }
}
