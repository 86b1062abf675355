package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;

/**
 * A dragged text.
 */
public class DnDTransferableText extends AbsDnDTransferable<String> {
    public static final DataFlavor TEXT_FLAVOR = new DataFlavor(String.class, "text");

    public DnDTransferableText() {
        super(TEXT_FLAVOR);
    }
}
