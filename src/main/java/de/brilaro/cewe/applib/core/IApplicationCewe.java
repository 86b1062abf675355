package de.brilaro.cewe.applib.core;

import android.content.Context;

/**
 * What the modules need from the app that hosts them.
 */
public interface IApplicationCewe {

    Context getApplicationContext();

    /**
     * @return milliseconds since the app finished its basic setup
     */
    long getElapsedTime();
}
