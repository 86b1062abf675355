/*
 * Runs a Runnable only when it is not null, so callers can pass optional callbacks without a
 * check.
 */
package de.brilaro.cewe.applib.core.utils;

/**
 * Helpers for optional actions.
 */
public final class Runnables {

    private Runnables() {
    }

    public static void runIfNotNull(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
