package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;

/**
 * A dragged background of the background bar.
 */
public class DnDTransferableBackground extends AbsDnDTransferable<AbsAdapterBackgrounds.IBackground> {
    public static final DataFlavor BACKGROUND_FLAVOR = new DataFlavor(AbsAdapterBackgrounds.IBackground.class, "background");

    public DnDTransferableBackground() {
        super(BACKGROUND_FLAVOR);
    }
}
