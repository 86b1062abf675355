package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

public class GenericFrameLayout extends android.widget.FrameLayout {
}
