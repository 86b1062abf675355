package de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects;

/**
 * A content view of the effect bar that can fill its parent or wrap its content.
 */
public interface AbleToMatchParent {
    void setMatchParent();

    void setWrapContent();
}
