package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

public interface AbleToMatchParent {
}
