package de.brilaro.android.core.ui;

/**
 * A view that animates a change of its selection.
 */
public interface IViewHasSelectionAnimation {
    /**
     * Starts the animation if the selection changed since it was last drawn.
     */
    void startAnimIfNeeded();
}
