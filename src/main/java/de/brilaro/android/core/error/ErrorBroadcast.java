package de.brilaro.android.core.error;

import de.brilaro.core.mbus.meta.SignalInvocation;

/**
 * The message bus signal that an error was shown to the user (null: an error without text).
 */
public interface ErrorBroadcast {
    @SignalInvocation
    void onShowError(String error);
}
