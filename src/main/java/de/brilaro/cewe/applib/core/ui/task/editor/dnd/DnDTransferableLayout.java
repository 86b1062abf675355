/*
 * Tags a layout template dragged from the layout bar with its own data flavor, so drops can
 * recognise it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.resources.layout.Template;

/**
 * A dragged layout of the layout bar.
 */
public class DnDTransferableLayout extends AbsDnDTransferable<Template> {
    public static final DataFlavor LAYOUT_FLAVOR = new DataFlavor(Template.class, "layout");

    public DnDTransferableLayout() {
        super(LAYOUT_FLAVOR);
    }
}
