package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Steps of the app that are reported once they are reached (see UtilAnalytics).
 */
public enum AppCheckpointAction {
    VISITED_STARTSCREEN_PAGE
}
