package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * A start screen whose pages are built by an AdapterScreen: it gives the pages their context and
 * its controller.
 */
public interface ICeweScreen {

    Context getContext();

    /**
     * @return the screen's controller, as the type that the caller works with
     */
    <UICtrl extends UIController<?>> UICtrl getUIController();
}
