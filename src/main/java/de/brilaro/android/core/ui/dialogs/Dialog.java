package de.brilaro.android.core.ui.dialogs;

/**
 * A dialog of the framework, independent of how it is drawn.
 */
public interface Dialog {
    void setOnDismissListener(ListenerOnDismiss dismissListener);

    Dialog dismiss();

    boolean isShowing();

    Dialog show();

    /**
     * @param <D> the kind of dialog the listener is given (raw: any dialog)
     */
    interface ListenerOnDismiss<D extends Dialog> {
        /**
         * @param modalByUser true if the user cancelled the dialog (back key, touch outside)
         */
        void onDismiss(D dialog, boolean modalByUser);
    }
}
