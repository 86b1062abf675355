package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

import de.brilaro.android.core.ui.dnd.DnDAbleView;

/**
 * Supplies the preview that is dragged.
 */
public interface IDnDViewProvider {
    DnDAbleView getDnDView();
}
