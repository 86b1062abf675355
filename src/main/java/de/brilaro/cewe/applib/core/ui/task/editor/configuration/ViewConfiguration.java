package de.brilaro.cewe.applib.core.ui.task.editor.configuration;

public class ViewConfiguration {
}
