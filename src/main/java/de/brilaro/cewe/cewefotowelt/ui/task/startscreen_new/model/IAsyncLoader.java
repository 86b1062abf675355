package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model;

/**
 * A view that fills its content in the background.
 */
public interface IAsyncLoader {

    /**
     * Blocks until the content is filled.
     */
    void isLoaded() throws InterruptedException;
}
