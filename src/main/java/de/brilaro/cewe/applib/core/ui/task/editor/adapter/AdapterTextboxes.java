package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

public class AdapterTextboxes {
}
