package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * What the user did in the editor.
 */
public enum EditorAction {
    RESET_VIEW, SNAP_ON, SNAP_OFF, PHOTO_SWAP_LONGPRESS
}
