package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

/**
 * Tells the touch engine which targets a dragged object may be dropped on: areas of some types
 * (SelectionFilterArea) or planes of some types (SelectionFilterPlane).
 */
public interface ISelectionFilter {
}
