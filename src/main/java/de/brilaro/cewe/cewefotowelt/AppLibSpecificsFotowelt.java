/*
 * Answers the shared library's questions about this app. The display name comes from string
 * resources, the build facts and identifiers come from the generated build constants and the
 * global config, and two known project types get readable names.
 */
package de.brilaro.cewe.cewefotowelt;

import android.content.Context;

import de.brilaro.cewe.applib.core.IAppLibSpecifics;
import de.brilaro.core.app.Build;

/**
 * This app's facts for the library (found through META-INF/services).
 */
public class AppLibSpecificsFotowelt implements IAppLibSpecifics {

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public Build getBuild() {
        return GlobalConfig.BUILD;
    }

    @Override
    public String getBuildType() {
        return BuildConfig.BUILD_TYPE;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getCEWEVersionName() {
        return GlobalConfig.getCEWE_VERSION_NAME();
    }

    @Override
    public String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getProjectsFolder() {
        return BuildConfig.PROJECTS_FOLDER;
    }

    @Override
    public String getDescriptionOfType(String projectType, Context context) {
        // Only the two listed type strings get a localized label. Any other type, for example "X",
        // is returned unchanged as its own description. A null type throws a NullPointerException,
        // because Java's switch on a String dereferences it.
        switch (projectType) {
            case "cwprintcreative":
                return context.getString(R.string.project_type_print_creative);
            case "PHOTO_DESK_XTCI":
                return context.getString(R.string.project_type_photo_prints);
            default:
                return projectType;
        }
    }
}
