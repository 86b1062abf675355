package de.brilaro.android.core.ui.dialogs;

/**
 * Hears which cause {@link ViewErrorInternet} found for a failed connection.
 */
public interface IInternetErrorCallback {
    void onFlightModeError();

    void onNetworkError();

    void onInternetError();

    /**
     * @param service id of the data source that failed, or null
     */
    void onServiceError(String service);

    void onUnspecificError();
}
