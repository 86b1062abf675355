package de.brilaro.dsError;

import android.content.Context;

import java.util.concurrent.Callable;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.Interrupt;

import std.Err;
import std.Lang;
import std.Optional;

/**
 * Runs code whose errors are shown to the user in an error dialog; an interruption is never shown,
 * it reaches the caller as InterruptedException.
 */
public final class UtilDSError {

    /**
     * Code that may fail with E or be interrupted.
     */
    public interface Code<E extends Exception> {
        void run() throws E, InterruptedException;
    }

    private UtilDSError() {
    }

    /**
     * true if the error or one of its causes is an interruption.
     */
    public static boolean isInterrupt(Err<?> err) {
        return Lang.matchTrace(err, Lang.unmatched(o -> false), Lang.isInterrupt(o -> true));
    }

    /**
     * Runs the code; an error is shown in a dialog and then thrown on to the caller.
     */
    public static <E extends Exception> void handleErrors(Context context, Code<E> code) throws E, InterruptedException {
        try {
            code.run();
        } catch (Exception e) {
            if (isInterrupt(e)) {
                throw interrupted(e);
            }
            showError(context, e);
            throw e;
        }
    }

    /**
     * The result of the code. An error is shown in a dialog and ends the call like an
     * interruption: both throw InterruptedException.
     */
    public static <T> T handleErrorsOrInterrupt(Context context, Callable<T> code) throws InterruptedException {
        try {
            return code.call();
        } catch (Exception e) {
            if (!isInterrupt(e)) {
                showError(context, e);
            }
            throw interrupted(e);
        }
    }

    private static boolean isInterrupt(Exception e) {
        return Interrupt.traceContainsInterrupt(e)
                || Lang.matchTrace(e, Lang.unmatched(o -> false), Lang.isInterrupt(o -> true));
    }

    private static InterruptedException interrupted(Exception e) {
        if (e instanceof InterruptedException) {
            return (InterruptedException) e;
        }
        InterruptedException ie = new InterruptedException(e.getMessage());
        ie.initCause(e);
        return ie;
    }

    private static void showError(Context context, Throwable t) {
        main.run(() -> Dlg.fixShowError(context, t, Optional.none()));
    }
}
