package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

/**
 * Where a tool handle (move, rotate) sits relative to the selected area.
 */
public enum OutsideToolLocation {
    LEFT, TOP, RIGHT, BOTTOM, RIGHT_INSIDE, BOTTOM_INSIDE
}
