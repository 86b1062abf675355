package de.brilaro.android.core.ui.model;

/**
 * An item (of a menu or list) that runs its own action when clicked.
 */
public interface IOnClickRunnable {
    void runOnClick();
}
