package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * What the user painted on in the editor.
 */
public enum PaintAction {
    PHOTO, TEXT
}
