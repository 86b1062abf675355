package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * What happened to a project: reordered, or moved to or from the cloud.
 */
public enum ProjectAction {
    REORDER, UPLOAD, UPDATE_UP, DOWNLOAD, UPDATE_DOWN
}
