package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;

/**
 * A dragged area: the id of the area whose content is swapped.
 */
public class DnDTransferableArea extends AbsDnDTransferable<String> {
    public static final DataFlavor AREA_FLAVOR = new DataFlavor(String.class, "area");

    public DnDTransferableArea() {
        super(AREA_FLAVOR);
    }
}
