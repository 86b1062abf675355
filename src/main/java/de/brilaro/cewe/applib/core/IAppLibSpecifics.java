package de.brilaro.cewe.applib.core;

import android.content.Context;

import de.brilaro.core.app.Build;

/**
 * What the library needs to know about the app that it is built into.
 */
public interface IAppLibSpecifics {

    String getAppName(Context context);

    Build getBuild();

    /**
     * @return the build type, e.g. "release" or "debug"
     */
    String getBuildType();

    String getVersionName();

    /**
     * @return the version of the library's CEWE protocol the app speaks
     */
    String getCEWEVersionName();

    /**
     * @return the application id the app is built with
     */
    String getPackageName();

    /**
     * @return the folder (below the external storage) that projects are exported to
     */
    String getProjectsFolder();

    /**
     * @return how the app names the products of a project type (e.g. "cwprintcreative")
     */
    String getDescriptionOfType(String projectType, Context context);
}
