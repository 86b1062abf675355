package de.brilaro.android.core.ui.dnd;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Makes a view a drag source and/or drop target of a {@link DnDContext}; subclasses tell what it
 * exports and imports.
 */
public abstract class DnDViewWrapper implements DragSource, DropTarget {
    private final View mView;
    private final boolean mDragOnDown;
    private final float mDragDistance;
    private DragSourceAdapter mDragSourceListener = new DragSourceAdapter();
    private DropTargetListener mDropTargetListener;

    /**
     * @param dragOnDown   true: a drag starts when the finger goes down, not when it moves
     * @param dragDistance how far (pixels) beyond the touch slop the finger moves before a drag starts
     */
    public DnDViewWrapper(View view, DnDContext context, boolean dragOnDown, float dragDistance) {
        mView = view;
        mDragOnDown = dragOnDown;
        mDragDistance = dragDistance;
        context.register(this);
    }

    @Override
    public View getView() {
        return mView;
    }

    public boolean isDragOnDown() {
        return mDragOnDown;
    }

    public float getDragDistance() {
        return mDragDistance;
    }

    public DnDViewWrapper setDragSourceListener(DragSourceAdapter listener) {
        mDragSourceListener = listener == null ? new DragSourceAdapter() : listener;
        return this;
    }

    public DragSourceAdapter getDragSourceListener() {
        return mDragSourceListener;
    }

    public DnDViewWrapper setDropTargetListener(DropTargetListener listener) {
        mDropTargetListener = listener;
        return this;
    }

    public DropTargetListener getDropTargetListener() {
        return mDropTargetListener;
    }

    /**
     * @return true if the screen point of the event lies over the view in a shown parent, the view
     * shown or invisible (drop targets such as the editor's ViewDragTargets stay invisible until a
     * drag enters them), not gone
     */
    @Override
    public boolean movedOver(MotionEvent motion) {
        if (mView.getVisibility() == View.GONE || !(mView.getParent() instanceof View) || !((View) mView.getParent()).isShown()) {
            return false;
        }
        int[] loc = new int[2];
        mView.getLocationOnScreen(loc);
        Rect r = new Rect(loc[0], loc[1], loc[0] + mView.getWidth(), loc[1] + mView.getHeight());
        return r.contains((int) motion.getRawX(), (int) motion.getRawY());
    }
}
