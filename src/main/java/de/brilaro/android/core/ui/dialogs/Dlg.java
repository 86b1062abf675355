/*
 * Gives static shortcuts that build and show common dialogs through the DialogBuilderFactory
 * singleton: plain messages, error dialogs, and progress dialogs for a Task, a TaskWithProgress or
 * a Future. Every fixShowError overload funnels into one private showError, which fills in a
 * DialogBuilderError and shows the result only if one was created. The progress methods share
 * progressDialog, which wraps a ViewProgressTaskList in a content dialog and wires up cancelling;
 * each method then dismisses that dialog on the main thread when the work ends.
 */
package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;

import std.Err;
import std.Optional;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.concurrent.TaskWithProgress;

/**
 * Short ways to the common dialogs. The show* and fixShowError methods show the dialog they
 * return; call them on the main thread.
 */
public final class Dlg {
    /**
     * Volatile, so a callback set on one thread is seen by showError on the main thread; it stays
     * null until set.
     */
    private static volatile IInternetErrorCallback sDefaultInternetErrorCallback;

    private Dlg() {
    }

    /**
     * The callback that error dialogs report connection problems to when the caller gives none.
     */
    public static void setDefaultInternetErrorCallback(IInternetErrorCallback callback) {
        sDefaultInternetErrorCallback = callback;
    }

    public static DialogBuilderMessage buildMessage(Context context) {
        return DialogBuilderFactory.getInstance().newDialogBuilderMessage(context);
    }

    public static DialogBuilderContent buildContent(Context context) {
        return DialogBuilderFactory.getInstance().newDialogBuilderContent(context);
    }

    public static DialogMessage showMessage(Context context, TextRes message) {
        // Dialog::dismiss fits OnClickListener, so OK closes the dialog; buttons never close a
        // dialog on their own.
        DialogMessage dlg = buildMessage(context).setMessage(message).addButtonOk(Dialog::dismiss).create();
        dlg.show();
        return dlg;
    }

    public static DialogMessage showMessage(Context context, CharSequence message) {
        return showMessage(context, TextRes.from(message));
    }

    public static DialogMessage showMessage(Context context, int message) {
        return showMessage(context, TextRes.from(message));
    }

    public static DialogMessage showMessage(Context context, CharSequence title, CharSequence message) {
        DialogMessage dlg = buildMessage(context).setTitle(title).setMessage(message).addButtonOk(Dialog::dismiss).create();
        dlg.show();
        return dlg;
    }

    /**
     * The Err overloads pass null runAgain and runClose to the six-argument Err overload; the
     * Throwable overloads pass err as null and call showError directly.
     */
    public static Dialog fixShowError(Context context, Err<?> err, Optional<? extends ISourceNameProvider> sourceNames) {
        return fixShowError(context, err, null, null, sourceNames, Optional.none());
    }

    public static Dialog fixShowError(Context context, Throwable t, Optional<? extends ISourceNameProvider> sourceNames) {
        return showError(context, null, t, null, null, sourceNames, Optional.none());
    }

    public static Dialog fixShowError(Context context, Err<?> err, Optional<? extends ISourceNameProvider> sourceNames,
                                      Optional<? extends IInternetErrorCallback> internetErrorCallback) {
        return fixShowError(context, err, null, null, sourceNames, internetErrorCallback);
    }

    public static Dialog fixShowError(Context context, Throwable t, Optional<? extends ISourceNameProvider> sourceNames,
                                      Optional<? extends IInternetErrorCallback> internetErrorCallback) {
        return showError(context, null, t, null, null, sourceNames, internetErrorCallback);
    }

    /**
     * @param runAgain null: no "try again"
     * @param runClose may be null
     */
    public static Dialog fixShowError(Context context, Err<?> err, Runnable runAgain, DialogBuilderError.RunClose runClose,
                                      Optional<? extends ISourceNameProvider> sourceNames) {
        return fixShowError(context, err, runAgain, runClose, sourceNames, Optional.none());
    }

    public static Dialog fixShowError(Context context, Err<?> err, Runnable runAgain, DialogBuilderError.RunClose runClose,
                                      Optional<? extends ISourceNameProvider> sourceNames,
                                      Optional<? extends IInternetErrorCallback> internetErrorCallback) {
        return showError(context, err, null, runAgain, runClose, sourceNames, internetErrorCallback);
    }

    /**
     * @param title the title of the dialog instead of the standard one
     */
    public static Dialog fixShowError(Context context, CharSequence title, Err<?> err, Runnable runAgain,
                                      DialogBuilderError.RunClose runClose,
                                      Optional<? extends ISourceNameProvider> sourceNames) {
        return showError(context, title, err, null, runAgain, runClose, sourceNames, Optional.none());
    }

    /**
     * Passes a null title, which DialogBuilderError takes as "use the standard title".
     */
    private static Dialog showError(Context context, Err<?> err, Throwable t, Runnable runAgain, DialogBuilderError.RunClose runClose,
                                    Optional<? extends ISourceNameProvider> sourceNames,
                                    Optional<? extends IInternetErrorCallback> internetErrorCallback) {
        return showError(context, null, err, t, runAgain, runClose, sourceNames, internetErrorCallback);
    }

    private static Dialog showError(Context context, CharSequence title, Err<?> err, Throwable t, Runnable runAgain,
                                    DialogBuilderError.RunClose runClose,
                                    Optional<? extends ISourceNameProvider> sourceNames,
                                    Optional<? extends IInternetErrorCallback> internetErrorCallback) {
        // A callback given by the caller takes precedence over the static default.
        IInternetErrorCallback callback = internetErrorCallback.isPresent() ? internetErrorCallback.get() : sDefaultInternetErrorCallback;
        // create turns err into a throwable only when no throwable was set, so the Throwable
        // overloads keep their own exception. sourceNames is rewrapped because the builder takes
        // Optional<ISourceNameProvider>, not a wildcard.
        Dialog dlg = DialogBuilderFactory.getInstance().newDialogBuilderError(context)
                .setErr(err)
                .setTitle(title)
                .setThrowable(t)
                .setRunAgain(runAgain)
                .setRunClose(runClose)
                .setSourceNameProvider(sourceNames.isPresent() ? Optional.some(sourceNames.get()) : Optional.none())
                .setInternetErrorCallback(Optional.some(callback))
                .create();
        // create returns null when no dialog fits the error, for example the default builder with
        // the catch-all dialog disabled; then nothing is shown and null reaches the caller.
        if (dlg != null) {
            dlg.show();
        }
        return dlg;
    }

    /**
     * Only CANCELABLE makes the dialog cancelable and adds a Cancel button, which runs onCancel
     * before dismissing; other types get no button. onCancel is also registered as the dialog's
     * cancel listener.
     */
    private static DialogContent progressDialog(Context context, Optional<String> message, ViewProgressTaskList.TaskType type,
                                                ViewProgressTaskList view, Runnable onCancel) {
        // An empty Optional hands null to the view.
        view.setMessage(message.getOrNull());
        DialogBuilderContent b = buildContent(context).setContent(view).disableScrollView()
                .setCancelable(type == ViewProgressTaskList.TaskType.CANCELABLE);
        if (type == ViewProgressTaskList.TaskType.CANCELABLE) {
            b.addButtonCancel(d -> {
                onCancel.run();
                d.dismiss();
            });
        }
        DialogContent dlg = b.create();
        dlg.setListenerOnCanceled(onCancel);
        dlg.show();
        return dlg;
    }

    /**
     * Shows a progress dialog until the task is done; cancelling interrupts the task.
     */
    public static Dialog showTask(Context context, Optional<String> message, ViewProgressTaskList.TaskType type, Task<?> task) {
        // task::interrupt is the cancel action, so the Cancel button interrupts the task.
        DialogContent dlg = progressDialog(context, message, type, new ViewProgressTaskList(context), task::interrupt);
        // Exec.inMain runs the dismiss on the main thread; the function returns r unchanged.
        task.whenDone(Exec.inMain(), r -> {
            dlg.dismiss();
            return r;
        });
        return dlg;
    }

    /**
     * Like {@link #showTask}, with the task's progress (a number 0..1) in a bar.
     */
    public static Dialog showTaskWithProgress(Context context, Optional<String> message, ViewProgressTaskList.TaskType type,
                                              TaskWithProgress<? extends Number, ?, ?> task) {
        ViewProgressTaskList view = new ViewProgressTaskList(context);
        // A null progress becomes -1, the value showFuture uses for an indeterminate bar; a value
        // of 0.25 stays 0.25.
        task.withProgress(Exec.inMain(), (t, p) -> view.setProgress(p == null ? -1f : p.floatValue()));
        DialogContent dlg = progressDialog(context, message, type, view, task::interrupt);
        task.whenDone(Exec.inMain(), r -> {
            dlg.dismiss();
            return r;
        });
        return dlg;
    }

    /**
     * Shows a progress dialog until the future is done; cancelling cancels the future.
     *
     * @param indeterminate no progress is known (the bar spins)
     */
    public static Dialog showFuture(Context context, Optional<String> message, ViewProgressTaskList.TaskType type,
                                    Future<?> future, boolean indeterminate) {
        ViewProgressTaskList view = new ViewProgressTaskList(context);
        // -1 asks for an indeterminate bar, as in showTaskWithProgress; 0 starts a determinate bar
        // that this method never advances.
        view.setProgress(indeterminate ? -1f : 0f);
        // cancel(true) may also interrupt the thread running the future.
        DialogContent dlg = progressDialog(context, message, type, view, () -> future.cancel(true));
        // Future offers no completion callback, so a daemon thread blocks on get and then posts
        // the dismiss to the main thread; as a daemon it does not keep the process alive.
        Thread waiter = new Thread(() -> {
            try {
                future.get();
            } catch (InterruptedException e) {
                // An interrupted waiter returns without dismissing the dialog.
                return;
            } catch (CancellationException | java.util.concurrent.ExecutionException ignored) {
                // done either way; the owner of the future reports its failure
            }
            // Reached after normal completion, cancellation or failure alike.
            main.run(dlg::dismiss);
        }, "Dlg.showFuture");
        waiter.setDaemon(true);
        waiter.start();
        return dlg;
    }
}
