/*
 * Export handler for drags that start in the project engine view. On each drag it asks the view
 * provider for the current preview, wraps it in a DnDViewSimple that is reused across drags, and
 * packs it together with the swap provider's source object id into a new DnDTransferableArea.
 * Exporting is allowed for every source and target pair.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import android.content.Context;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;

public class DnDEHandlerPrjEngine extends ExportHandler implements IDnDViewProvider {

    private final IDnDAreaProvider mDndSwapProvider;
    private final IDnDViewProvider mDnDAbleViewProvider;
    private DnDViewSimple mDnDView;

    public DnDEHandlerPrjEngine(Context context, IDnDViewProvider dragSource, IDnDAreaProvider provideSwapAreaId) {
        super(context);
        mDnDAbleViewProvider = dragSource;
        mDndSwapProvider = provideSwapAreaId;
    }

    @Override
    public Transferable createTransferable(DragSource source) {
        // The first drag creates the wrapper; later drags only swap in the newly built preview, so
        // all drags share one wrapper instance.
        if (mDnDView == null) {
            mDnDView = new DnDViewSimple(mContext, mDnDAbleViewProvider.getDnDView());
        } else {
            mDnDView.setDnDAble(mDnDAbleViewProvider.getDnDView());
        }
        // Each call returns a new transferable, unlike the bar handlers, which refill one shared
        // instance.
        DnDTransferableArea trans = new DnDTransferableArea();
        trans.set(mDndSwapProvider.getDnDObjIdSource(), mDnDView);
        return trans;
    }

    @Override
    public boolean canExport(DragSource source, DropTarget target) {
        return true;
    }



    @Override
    public DnDAbleView getDnDView() {
        /* Not at all through this class*/
        return null;
    }
}
