package de.brilaro.android.core.modules;

/**
 * A module that some code needs is not installed.
 */
public class ExceptionMissingModule extends Exception {
    public ExceptionMissingModule(String moduleId) {
        super("module missing: " + moduleId);
    }

    public ExceptionMissingModule(Class<?> moduleType) {
        this(moduleType.getName());
    }
}
