package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

/**
 * The kind of change an undo snapshot was taken for.
 */
public enum HistoryAction {
    SET_CONTENT,
    REMOVE_CONTENT,
    REMOVE_OBJECT,
    MULTIPLE_BACKGROUNDS_CHANGED,
    DRAWING_CHANGED,
    Z_UP,
    Z_DOWN,
    ADD_PAGES,
    REMOVE_PAGES,
    SWAP_PAGES,
    RESIZE_PAGE,
    QUANTITY_CHANGED,
    PROJECT_SETTINGS_CHANGED,
    VIDEO_STORAGE_CHANGED
}
