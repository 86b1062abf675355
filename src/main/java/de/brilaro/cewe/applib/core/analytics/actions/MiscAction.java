package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Other actions that are reported.
 */
public enum MiscAction {
    RETAILER_CHANGE
}
