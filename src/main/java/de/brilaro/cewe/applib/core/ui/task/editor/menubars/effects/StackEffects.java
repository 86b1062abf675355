package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

public class StackEffects {
}
