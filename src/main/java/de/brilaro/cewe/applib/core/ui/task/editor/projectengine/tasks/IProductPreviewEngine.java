package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

public interface IProductPreviewEngine<Canvas> {
}
