package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs drags between the sources and targets registered with it. The owner hands it every touch
 * of the screen part in question ({@link #onTouch}); a drag starts at a source that can export
 * when the finger moves away, follows the finger over the targets and ends where it is lifted.
 */
public class DnDContext implements DnDOnDragStartListener {
    private final List<DnDViewWrapper> mWrappers = new CopyOnWriteArrayList<>();
    private DnDViewWrapper mCandidate;
    private MotionEvent mDown;
    private DnDViewWrapper mSource;
    private Transferable mTransferable;
    private DnDViewWrapper mTarget;

    void register(DnDViewWrapper wrapper) {
        mWrappers.add(wrapper);
    }

    public void unregister(DnDViewWrapper wrapper) {
        mWrappers.remove(wrapper);
    }

    public boolean isDragging() {
        return mSource != null;
    }

    /**
     * @param exporting true: only a source that can export now (asked when the drag starts: a bar
     *                  knows its pressed item only after the down has reached it)
     */
    private DnDViewWrapper sourceAt(MotionEvent e, boolean exporting) {
        for (DnDViewWrapper w : mWrappers) {
            if ((!exporting || w.canExport()) && w.getExportHandler() != null && w.movedOver(e)) {
                return w;
            }
        }
        return null;
    }

    private DnDViewWrapper targetAt(MotionEvent e) {
        for (DnDViewWrapper w : mWrappers) {
            if (w == mSource || !w.canImport() || w.getImportHandler() == null || !w.movedOver(e)) {
                continue;
            }
            if (!w.getImportHandler().canImport(mTransferable)) {
                continue;
            }
            DnDEvent probe = ev(mSource, mTransferable, e, w, false);
            if (w.getDropTargetListener() != null && !w.getDropTargetListener().accepts(probe)) {
                continue;
            }
            return w;
        }
        return null;
    }

    /**
     * @return true while a drag runs (the touch belongs to it)
     */
    public boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                end(event, false);
                mCandidate = sourceAt(event, false);
                mDown = MotionEvent.obtain(event);
                if (mCandidate != null && mCandidate.isDragOnDown()) {
                    start(event);
                }
                return isDragging();
            case MotionEvent.ACTION_MOVE:
                if (!isDragging() && mCandidate != null) {
                    float slop = ViewConfiguration.get(mCandidate.getView().getContext()).getScaledTouchSlop() + mCandidate.getDragDistance();
                    if (Math.hypot(event.getRawX() - mDown.getRawX(), event.getRawY() - mDown.getRawY()) > slop) {
                        start(event);
                    }
                }
                if (isDragging()) {
                    move(event);
                }
                return isDragging();
            case MotionEvent.ACTION_UP:
                boolean dragging = isDragging();
                if (dragging) {
                    // no move: the source's listener hands the release on after the drop
                    drop(event);
                }
                mCandidate = null;
                return dragging;
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = isDragging();
                end(event, false);
                mCandidate = null;
                return wasDragging;
            default:
                return isDragging();
        }
    }

    /**
     * Starts the drag at once from where the event lies (a view's long press, whose down this
     * context has not seen).
     */
    @Override
    public void startAsDrag(MotionEvent event) {
        mDown = MotionEvent.obtain(event);
        start(event);
    }

    private void start(MotionEvent event) {
        DnDViewWrapper source = sourceAt(mDown, true);
        mCandidate = null;
        Transferable t = source == null ? null : source.getExportHandler().createTransferable(source);
        if (t == null) {
            return;
        }
        mSource = source;
        mTransferable = t;
        mTarget = null;
        mSource.getDragSourceListener().dragStart(ev(mSource, t, event, null, false));
    }

    private void move(MotionEvent event) {
        DnDViewWrapper target = targetAt(event);
        if (target != mTarget) {
            if (mTarget != null && mTarget.getDropTargetListener() != null) {
                mTarget.getDropTargetListener().dragExit(ev(mSource, mTransferable, event, mTarget, false));
            }
            mTarget = target;
            if (target != null && target.getDropTargetListener() != null) {
                target.getDropTargetListener().dragEnter(ev(mSource, mTransferable, event, target, false));
            }
        } else if (target != null && target.getDropTargetListener() != null) {
            target.getDropTargetListener().dragOver(ev(mSource, mTransferable, event, target, false));
        }
        if (mSource != null) {
            mSource.getDragSourceListener().onDrag(ev(mSource, mTransferable, event, mTarget, false));
        }
    }

    private void drop(MotionEvent event) {
        boolean dropped = false;
        if (mTarget != null) {
            DnDEvent e = ev(mSource, mTransferable, event, mTarget, false);
            DropTargetListener l = mTarget.getDropTargetListener();
            dropped = (l != null && l.drop(e)) || mTarget.getImportHandler().importData(mSource, mTarget, mTransferable);
            // the finger leaves the target with the drop (the editor's drop targets hide on it)
            if (l != null) {
                l.dragExit(e);
            }
        }
        end(event, dropped);
    }

    private MotionEvent mLastEvent;

    /**
     * An event of the running drag; its rejectDrag ends that drag (if it still runs).
     */
    private DnDEvent ev(DragSource source, Transferable transferable, MotionEvent event, DropTarget target, boolean dropped) {
        if (event != null && event != mLastEvent) {
            if (mLastEvent != null) {
                mLastEvent.recycle();
            }
            mLastEvent = MotionEvent.obtain(event);
        }
        final Transferable running = transferable;
        return new DnDEvent(source, transferable, event, target, dropped).setRejector(() -> {
            if (mSource != null && mTransferable == running && mLastEvent != null) {
                MotionEvent cancel = MotionEvent.obtain(mLastEvent);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                end(cancel, false);
            }
        });
    }

    private void end(MotionEvent event, boolean dropped) {
        if (mSource == null) {
            return;
        }
        DnDViewWrapper source = mSource;
        DnDEvent e = ev(source, mTransferable, event, mTarget, dropped);
        mSource = null;
        mTransferable = null;
        mTarget = null;
        source.getDragSourceListener().dragDropEnd(e);
    }
}
