package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

public class RE_Html {
}
