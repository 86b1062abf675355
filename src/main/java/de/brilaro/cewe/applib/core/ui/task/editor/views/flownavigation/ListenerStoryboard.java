package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

/**
 * Told when the storyboard must be drawn above or below the editor tools.
 */
public interface ListenerStoryboard {
    void moveStoryboardToForeground(boolean inFrontOfEditorTools);
}
