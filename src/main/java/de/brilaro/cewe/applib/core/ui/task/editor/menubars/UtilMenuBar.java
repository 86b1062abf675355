package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

public final class UtilMenuBar {
}
