package de.brilaro.cewe.applib.core.ui.task.editor.dnd;

/**
 * Supplies the id of the area whose content is dragged.
 */
public interface IDnDAreaProvider {
    String getDnDObjIdSource();
}
