package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

public class ViewMenuBar extends android.widget.LinearLayout {
}
