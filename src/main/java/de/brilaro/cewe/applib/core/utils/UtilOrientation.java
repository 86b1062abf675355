package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.applib.core.ui.UIController;

/**
 * The orientation checks of the framework, also for a screen controller.
 */
public class UtilOrientation extends de.brilaro.android.core.utils.UtilOrientation {

    /**
     * @return true if the controller's activity shows in landscape
     */
    public static boolean isDeviceInLandscapeMode(UIController<?> controller) {
        return isDeviceInLandscapeMode(controller.getContext());
    }
}
