package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

public class UIProperty {
}
