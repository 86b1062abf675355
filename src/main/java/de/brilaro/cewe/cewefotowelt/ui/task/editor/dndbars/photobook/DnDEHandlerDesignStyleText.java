/*
 * Builds the drag data for a design-style text item pressed in the text bar. createTransferable
 * reads the pressed position and view from the bar's pressed handler, looks up the Text rule in
 * the bar's adapter, and packs it with a preview wrapper into one shared transferable. canExport
 * returns false for every source and target.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.photobook;

import android.content.Context;
import android.view.View;

import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDViewSimple;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.DnDTransferableText;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.IBarDnD;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;

/**
 * Exports the design-style text rule pressed in the photo book's text bar; nothing while no item is
 * pressed. The transferable and preview wrapper are reused across drags.
 */
class DnDEHandlerDesignStyleText extends ExportHandler {
    private final IBarDnD mDndBar;
    private final DnDTransferableText mTrans = new DnDTransferableText();
    /**
     * Created on the first drag whose pressed view is a DnDAbleView and only re-pointed after
     * that; until then it is null and is handed on as the preview.
     */
    private DnDViewSimple mDnDView;

    DnDEHandlerDesignStyleText(Context context, IBarDnD dndBar) {
        super(context);
        mDndBar = dndBar;
    }

    @Override
    public Transferable createTransferable(DragSource source) {
        Integer itemPos = mDndBar.getPressedHandler().getPressedItemPosition();
        View pressedView = mDndBar.getPressedHandler().getPressedView();
        if (itemPos == null || itemPos < 0 || pressedView == null) {
            return null;
        }
        // The cast expects every adapter item of this bar to be a Text; any other item type throws
        // ClassCastException.
        Text data = (Text) mDndBar.getAdapter().getItem(itemPos);
        if (pressedView instanceof DnDAbleView) {
            if (mDnDView == null) {
                mDnDView = new DnDViewSimple(mContext, (DnDAbleView) pressedView);
            } else {
                mDnDView.setDnDAble((DnDAbleView) pressedView);
            }
        }
        // If the pressed view is not a DnDAbleView, the wrapper from an earlier drag is passed
        // along unchanged.
        mTrans.set(data, mDnDView);
        return mTrans;
    }

    @Override
    public boolean canExport(DragSource source, DropTarget target) {
        return false;
    }
}
