package de.brilaro.android.core.api;

import android.os.Build;

import java.util.Locale;

/**
 * Known faults of single device models.
 */
public final class Devices {
    private Devices() {
    }

    public enum Bug {
        /**
         * The sensor reports landscape turned by 180 degrees.
         */
        INVERTED_DEVICEORIENTATION_LANDSCAPEMODE("nexus 7"),
        /**
         * Surfaces lose their drawing when the activity pauses.
         */
        BROKEN_DRAWING_LIFECYCLE("gt-i9100");

        private final String[] mModels;

        Bug(String... models) {
            mModels = models;
        }

        /**
         * @return true if this device is one of the affected models
         */
        public boolean isAffected() {
            String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
            for (String m : mModels) {
                if (model.equals(m)) {
                    return true;
                }
            }
            return false;
        }
    }
}
