package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * The update hint of the start screen: shown, and followed to the store.
 */
public enum UpdateAction {
    UPDATE_POPUP, UPDATE_STORE
}
