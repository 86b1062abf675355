package de.brilaro.cewe.applib.core;

/**
 * An activity of the app.
 */
public interface IActivityCewe {

    /**
     * @return the prefix that crash reports of this activity carry
     */
    String getPrefixForCrashReporter();
}
