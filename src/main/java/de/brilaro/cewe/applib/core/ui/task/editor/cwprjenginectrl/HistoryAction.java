package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.R;

/**
 * The kind of change an undo snapshot was taken for.
 */
public enum HistoryAction {
    SET_CONTENT(0),
    REMOVE_CONTENT(R.string.delete),
    REMOVE_OBJECT(R.string.delete),
    MULTIPLE_BACKGROUNDS_CHANGED(0),
    DRAWING_CHANGED(R.string.pb_button_paint),
    Z_UP(R.string.dlg_level_forward),
    Z_DOWN(R.string.dlg_level_backward),
    ADD_PAGES(0),
    REMOVE_PAGES(0),
    SWAP_PAGES(0),
    RESIZE_PAGE(0),
    QUANTITY_CHANGED(0),
    PROJECT_SETTINGS_CHANGED(0),
    VIDEO_STORAGE_CHANGED(0);

    private final int mTextResId;

    HistoryAction(int textResId) {
        mTextResId = textResId;
    }

    /**
     * The text shown after the action was undone or redone; empty if there is none.
     */
    public String getDisplayedText(Context context) {
        return mTextResId == 0 ? "" : context.getString(mTextResId);
    }
}
