package de.brilaro.cewe.applib.core.analytics;

import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

import org.slf4j.LoggerFactory;

/**
 * Helpers for reporting to the analytics of the app.
 */
public final class UtilAnalytics {

    private UtilAnalytics() {
    }

    /**
     * Reports that the app reached the checkpoint, if the app's analytics is there to report to.
     */
    public static void sendActionIfNeeded(UIController<?> controller, AppCheckpointAction action) {
        CWMAnalytics module = controller.getCEWE().getModule(CWMAnalytics.class);
        AbsAnalyticsCewe analytics = module == null ? null : module.getAnalytics();
        if (analytics == null) {
            LoggerFactory.getLogger(UtilAnalytics.class).warn("no analytics for the checkpoint {}", action);
            return;
        }
        analytics.eventAppCheckpoint(action);
    }
}
