package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

public class UserDefinedLayouts {
}
