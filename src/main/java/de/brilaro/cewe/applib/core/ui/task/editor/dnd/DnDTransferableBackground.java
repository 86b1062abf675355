package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;

/**
 * A dragged background of the background bar (an AbsAdapterBackgrounds.IBackground or a product's own background item).
 */
public class DnDTransferableBackground extends AbsDnDTransferable<Object> {
    public static final DataFlavor BACKGROUND_FLAVOR = new DataFlavor(AbsAdapterBackgrounds.IBackground.class, "background");

    public DnDTransferableBackground() {
        super(BACKGROUND_FLAVOR);
    }
}
