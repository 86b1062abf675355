package de.brilaro.android.core.ui.dialogs;

/**
 * Receives the progress and status text of running work.
 */
public interface ProgressWithTextCallback {
    void setText(CharSequence text);

    /**
     * @param progress 0..1, or null if unknown
     */
    void notifyProgress(Float progress);

    boolean isInterrupted();
}
