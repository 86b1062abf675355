package de.brilaro.cewe.applib.core.ui.help;

/**
 * Told when the user closes the help.
 */
public interface OnHelpDismissListener {

    /**
     * @param activePage the page that was shown when the help was closed
     */
    void onDismiss(int activePage);
}
