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
     * The drag runner does not ask this: the target's import handler and drop listener decide
     * (the bars answer false, yet are dragged onto the page).
     */
    public abstract boolean canExport(DragSource source, DropTarget target);
}
