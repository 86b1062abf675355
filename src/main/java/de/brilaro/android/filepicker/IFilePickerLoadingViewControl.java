package de.brilaro.android.filepicker;

/**
 * The loading indicator of a file picker; each part of the picker switches it on and off under
 * its own tag, it shows while any tag is on.
 */
interface IFilePickerLoadingViewControl {
    /**
     * @param wait true: show only if the loading lasts a while
     */
    void enabledLoading(String tag, boolean isIndeterminate, boolean wait);

    /**
     * Like {@link #enabledLoading}, switched off by itself after a time.
     */
    void enabledLoadingTimeout(String tag, boolean isIndeterminate, boolean wait);

    void disableLoading(String tag);

    /**
     * @param overAllDTOs the number of objects the progress counts
     */
    void setProgress(String tag, float progress, int overAllDTOs);

    boolean isLoadingEnabled();

    boolean isLoadingEnabled(String tag);
}
