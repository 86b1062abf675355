package de.brilaro.android.core.ui.dnd;

import android.content.Context;

/**
 * Makes the data of a drag from a source.
 */
public abstract class ExportHandler {
    protected final Context mContext;

    protected ExportHandler(Context context) {
        mContext = context;
    }

    /**
     * @return the data to drag, or null if there is nothing to drag
     */
    public abstract Transferable createTransferable(DragSource source);

    /**
     * @return true if the data of the source may be dropped on the target
     */
    public abstract boolean canExport(DragSource source, DropTarget target);
}
