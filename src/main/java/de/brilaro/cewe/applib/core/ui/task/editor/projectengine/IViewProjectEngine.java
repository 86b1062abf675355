package de.brilaro.cewe.applib.core.ui.task.editor.projectengine;

/**
 * The view that shows the engines of a project engine controller.
 */
public interface IViewProjectEngine {
    void setListenerOnSetViewport(AbsProjectEngineController.ListenerOnSetViewport listener);
}
