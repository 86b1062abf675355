package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;

/**
 * A dragged text rule of a design style, dropped onto the page as a styled text.
 */
public class DnDTransferableText extends AbsDnDTransferable<Text> {
    public static final DataFlavor TEXT_FLAVOR = new DataFlavor(Text.class, "text");

    public DnDTransferableText() {
        super(TEXT_FLAVOR);
    }
}
