package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

public class BmpIcon {
}
