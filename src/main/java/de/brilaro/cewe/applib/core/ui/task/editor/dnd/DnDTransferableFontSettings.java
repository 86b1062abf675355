/*
 * Tags a text style dragged from the text bar with its own data flavor, so drop handling can tell
 * it apart from other dragged kinds.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.AbsDnDTransferable;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;

/**
 * A dragged text style of the text bar.
 */
public class DnDTransferableFontSettings extends AbsDnDTransferable<FontSettings> {
    public static final DataFlavor FONTSETTINGS_FLAVOR = new DataFlavor(FontSettings.class, "fontsettings");

    public DnDTransferableFontSettings() {
        super(FONTSETTINGS_FLAVOR);
    }
}
