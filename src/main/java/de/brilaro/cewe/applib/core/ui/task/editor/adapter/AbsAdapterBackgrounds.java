package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

public abstract class AbsAdapterBackgrounds {
}
