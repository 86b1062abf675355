package de.brilaro.android.sourcemanager;

import android.content.Context;

/**
 * What the sources need of the user interface: a context to show dialogs in and the log-in store.
 */
public interface ContextProvider extends AuthCacheProvider {
    Context getContext();
}
