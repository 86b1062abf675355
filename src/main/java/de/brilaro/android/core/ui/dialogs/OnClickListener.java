package de.brilaro.android.core.ui.dialogs;

/**
 * Reacts to a button of a {@link Dialog}; the dialog stays open unless the listener dismisses it.
 */
public interface OnClickListener {
    void onClick(Dialog dialog);
}
