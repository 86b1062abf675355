package de.brilaro.cewe.applib.core.ui.views;

/**
 * A view that sets up the action bar itself, in a normal and an action mode.
 */
public interface IActionBarConfigurable {

    void enterActionMode();

    void exitActionMode();
}
