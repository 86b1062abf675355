/*
 * Turns background futures into UI feedback and maps failures to error dialogs. prepare gives each
 * future a callback that shows a progress dialog, either at once or after the builder's delay. The
 * callback closes that dialog again on success, cancel, intercepted error or failure; on an
 * unhandled failure it calls showExceptionDialog with the builder's retry and cancel tasks.
 * showExceptionDialog inspects the throwable's error code and cause trace to pick an internet,
 * maintenance, partner-disabled, out-of-memory, locked-repository or crash dialog, and most dialog
 * builders publish the error on the message bus first. The pending show runnable and the weakly
 * held list of open progress dialogs are shared by all futures of one manager, and dismiss clears
 * both.
 */
package de.brilaro.cewe.applib.core.ui.views.future;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import de.brilaro.android.core.app2.service.ServiceAndroidCrashUI;
import de.brilaro.android.core.error.ErrorBroadcast;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.dialogs.ViewErrorInternet;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.app.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.project.ProjectCheckLog;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIKeyaccount;
import de.brilaro.cewe.xtci.XTCIServerData;
import de.brilaro.cewe.xtci.internal.XTCIImpl;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.io.TimeoutException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.lang.OutOfMemoryRuntimeException;
import de.brilaro.core.mbus.MessageBusFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.Err;
import std.Function;
import std.Lang;
import std.Optional;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.services.Services;

/**
 * A FutureManager bound to one UI controller. The controller must be set, through the constructor
 * or setUIController, before prepare or dismiss run, since both use mController without a null
 * check.
 */
public class DefaultFutureManager<UICtrl extends UIController<?>> implements FutureManager {

    /**
     * Taken from the controller in setUIController; resolves string resource ids for progress
     * messages.
     */
    private Context mContext;
    private UICtrl mController;
    /**
     * Holds at most one pending show-progress runnable per manager. A newer prepare replaces it,
     * and the runnable sets it back to null once it has shown its dialog, so a non-null value
     * means a show is still queued.
     */
    private Runnable mRunShowDlg;
    /**
     * Progress dialogs currently open, held weakly so a dialog dropped elsewhere can still be
     * collected. Access is synchronized on the list because the show runnable may add from a
     * posted callback while closeDlg or dismiss walk it.
     */
    private List<WeakReference<Dialog>> mDialogTrackingList = new ArrayList<WeakReference<Dialog>>();
    private Logger mLogger = LoggerFactory.getLogger(getClass());

    /**
     * Leaves context and controller null, so setUIController has to follow before use.
     */
    public DefaultFutureManager() {
    }

    public DefaultFutureManager(UICtrl controller) {
        setUIController(controller);
    }

    /**
     * A null controller throws a NullPointerException on getContext before either field changes.
     */
    public void setUIController(UICtrl controller) {
        this.mContext = controller.getContext();
        this.mController = controller;
    }

    /**
     * Returns a builder wrapping the future with a fresh callback per call. Each callback keeps
     * its own progress dialog and its own reference to the show runnable it queued, while the
     * pending-runnable slot itself belongs to the manager.
     */
    @Override
    public <V> FutureEnvironmentBuilder<V> prepare(Future<V> future) {
        return new MyEnvironmentBuilder<V>(future, new FutureManagerCallback<V>() {
            // Set in onAttached; onFailure dereferences it, so it relies on onAttached having run
            // first.
            private FutureEnvironmentBuilder mBuilder;
            private Dialog mDlgProgress;
            // Nothing in this callback clears the flag, so every failure here takes the
            // error-dialog path.
            private boolean mDoErrorHandling = true;
            // Remembers which runnable this callback queued, so closeDlg cancels the shared
            // pending runnable only while it is still this callback's own.
            private Runnable mShowStep;

            @Override
            public void onSuccess(V result) {
                closeDlg();
            }

            @Override
            public void onFailure(Throwable e) {
                // The progress dialog is closed before the error dialog opens, so the error dialog
                // does not appear over this future's progress dialog.
                if (mDoErrorHandling) {
                    mLogger.warn("got unhandled error", e);
                    closeDlg();
                    showExceptionDialog(getController(), e, mBuilder.getFutureFailedTryAgainTask(), mBuilder.getFutureFailedCancelTask(), null);
                }
            }

            @Override
            public void onAttached(FutureEnvironmentBuilder<V> builder) {
                mBuilder = builder;
                builder.backtrace();

                // The message is either a string resource id (Integer), resolved through mContext,
                // or a String; any other type fails the cast with a ClassCastException.
                Object messageObject = builder.getMessageObject();

                String msg;
                if (messageObject instanceof Integer) {
                    msg = mContext.getResources().getString((Integer) messageObject);
                } else {
                    msg = (String) messageObject;
                }

                DialogBuilderFactory.getInstance().newDialogBuilderProgress(getContext()).setCancelable(builder.isCancelable());


                // The slot holds only one runnable, so a still-pending show from an earlier
                // prepare on this manager is cancelled. That earlier future then gets no progress
                // dialog unless its dialog had already been shown.
                if (mRunShowDlg != null) {
                    mController.removeCallbacks(mRunShowDlg);
                }

                // When run, this shows the progress dialog, registers it in the tracking list and
                // clears the shared slot. The dialog is cancelable exactly when the builder says
                // so.
                mRunShowDlg = () -> {
                    mDlgProgress = Dlg.showFuture(getContext(), Optional.some(msg), builder.isCancelable() ? ViewProgressTaskList.TaskType.CANCELABLE : ViewProgressTaskList.TaskType.NOT_CANCELABLE, mBuilder.getFuture(), !builder.hasProgress());
                    mDlgProgress.show();
                    synchronized (mDialogTrackingList) {
                        mDialogTrackingList.add(new WeakReference<Dialog>(mDlgProgress));
                    }
                    mRunShowDlg = null;
                };
                mShowStep = mRunShowDlg;
                // Shows at once only for a zero delay on the main thread, where dialogs may be
                // touched. A zero delay on another thread, or any positive delay, goes through the
                // controller's postDelayed; for example, delay 0 from a worker thread is still
                // posted, not run inline.
                if (builder.getProgressDelay() == 0 && Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                    mRunShowDlg.run();
                } else {
                    mController.postDelayed(mRunShowDlg, builder.getProgressDelay());
                }

            }

            // Progress updates are not handled here.
            @Override
            public void onProgress(Object progress) {
            }

            @Override
            public void onCancelled(V result) {
                closeDlg();
            }

            // Intercepted errors are logged and close the progress dialog, but unlike onFailure
            // they open no error dialog.
            @Override
            public void onErrorIntercepted(Throwable e) {
                mLogger.warn("got intercepted error", e);
                closeDlg();
            }

            // Dismisses this callback's dialog and removes its tracking entry by identity; only
            // the first match is removed, and each show adds its dialog once. It then cancels the
            // shared pending show only when that runnable is still this callback's, so a later
            // future's queued dialog is left alone.
            private void closeDlg() {
                if (mDlgProgress != null) {
                    mDlgProgress.dismiss();
                    synchronized (mDialogTrackingList) {
                        for (int i = 0; i < mDialogTrackingList.size(); i++) {
                            if (mDialogTrackingList.get(i).get() == mDlgProgress) {
                                mDialogTrackingList.remove(i);
                                break;
                            }
                        }
                    }
                    mDlgProgress = null;
                }
                // If the show already ran, the runnable has set the slot to null and nothing is
                // removed. If another prepare replaced it, the references differ and that newer
                // show stays queued.
                if (mRunShowDlg != null && mRunShowDlg == mShowStep) {
                    mController.removeCallbacks(mRunShowDlg);
                    mRunShowDlg = null;
                }
            }
        });
    }

    /**
     * Cancels any pending show, dismisses every tracked dialog that is still reachable, then
     * empties the list. Entries whose dialog was already collected are simply dropped.
     */
    @Override
    public void dismiss() {
        if (mRunShowDlg != null) {
            mController.removeCallbacks(mRunShowDlg);
        }
        mRunShowDlg = null;
        synchronized (mDialogTrackingList) {
            for (WeakReference<Dialog> ref : mDialogTrackingList) {
                Dialog dlg = ref.get();
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
            mDialogTrackingList.clear();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public UIController getController() {
        return mController;
    }


    /**
     * Runs a test load-balancing request in a GCD task. The future yields false when XTCIException
     * is thrown and true when the request returns; other exceptions are not caught inside call().
     */
    private static ListenableFuture<Boolean> isNetworkAvailable() {

        return GCD.submit("isNetworkAvailable", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    XTCIImpl xtciimpl = new XTCIImpl();

                    XTCIServerData xtciServer = XTCIServerData.createTest();
                    XTCIClientData xtciClient = XTCIClientData.createTest(XTCIKeyaccount.DE_MC);
                    xtciimpl.getLoadBalancingServer(xtciServer, xtciClient);
                } catch (XTCIException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Opens the system app-details settings screen for this package, using the standard settings
     * action and a "package:" URI built from the context's package name.
     */
    public static void showPermissions(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static <UICtrl extends UIController> Dialog showExceptionDialog(UICtrl controller, Err<?> err, Runnable tryagain, Runnable cancel, final Dialog.ListenerOnDismiss onDismissListener) {
        // Converts the Err to an exception and keeps the home-screen option enabled.
        return showExceptionDialog(controller, err.asException(), tryagain, cancel, onDismissListener);
    }

    public static <UICtrl extends UIController> Dialog showExceptionDialog(UICtrl controller, Throwable e, Runnable tryagain, Runnable cancel, final Dialog.ListenerOnDismiss onDismissListener) {
        // Same as the six-argument form with isHomeScreenButtonShown true, so unmatched errors
        // open the crash dialog.
        return showExceptionDialog(controller, true, e, tryagain, cancel, onDismissListener);
    }

    public static <UICtrl extends UIController> Dialog showExceptionDialog(final UICtrl controller, boolean isHomeScreenButtonShown, final Throwable t, final Runnable tryagain, final Runnable cancel, final Dialog.ListenerOnDismiss onDismissListener) {

        // Branches are tried in order, so a throwable matching several conditions takes the first:
        // code -10012, the network trace checks, code 1005, code 1, out of memory, then DSErr
        // matching. Here a background network check decides the dialog. With a connection, the
        // message_ssl_error hint is shown and its OK button runs cancel; without one, the internet
        // dialog with retry is shown. The caller gets null because neither dialog exists yet.
        if (controller != null && XTCIException.isException(t, -10012)) {
            ListenableFuture<Boolean> lf = isNetworkAvailable();
            controller.handleFuture(lf).addCallback(new PostFutureCallback<Boolean>() {
                @Override
                protected void onCompleted(Boolean hasInternet) {
                    super.onCompleted(hasInternet);

                    if (hasInternet) {
                        DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
                        db.setTitle(TextRes.from(R.string.message_title_hint)).setMessage(TextRes.from(R.string.message_ssl_error)).setCancelable(false);
                        db.addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                if (cancel != null) {
                                    cancel.run();
                                }
                            }
                        });
                        DialogMessage dlg = db.create().show();
                        dlg.setOnDismissListener(onDismissListener);
                        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());
                    } else {
                        showInternetDialog(controller, t, tryagain, cancel, onDismissListener);
                    }

                }
            });
            return null;

        } else if (controller != null && (XTCIException.isNetworkException(t) || Objects.traceContains(t, UnknownHostException.class) ||
                Objects.traceContains(t, "java.net.ProtocolException") || Objects.traceContains(t, ConnectException.class) || Objects.traceContainsMessage(t,
                "BufferedInputStream is closed") || Objects.traceContainsMessage(t,
                "unexpected end of stream") || Objects.traceContains(t, SocketException.class) || Objects.traceContains(t, "java.net.SocketTimeoutException") || Objects.traceContains(t, "org.xml.sax.SAXParseException") || Objects.traceContains(t, SSLHandshakeException.class) ||
                Objects.traceContains(t, SSLException.class) || (Objects.traceContains(t, TimeoutException.class) && Objects.traceContainsMessage(t, "XTCIImpl")) ||
                (Objects.traceContains(t, java.util.concurrent.TimeoutException.class) && Objects.traceContainsMessage(t, "ImplClientEngineURLConnection")) ||
                (Objects.traceContains(t, InterruptedIOException.class) && Objects.traceContainsMessage(t, "ImplClientEngineURLConnection")))
        ) {
            // The trace is searched for host, protocol, connect, socket, SSL and XML parse
            // failures, and for timeout or interrupted-I/O types only together with the given text
            // in the trace. Any match leads to the internet dialog with retry.
            return showInternetDialog(controller, t, tryagain, cancel, onDismissListener);
        } else if (controller != null && XTCIException.isException(t, 1005)) {
            // The maintenance dialog gets the caller's retry, cancel and dismiss listener.
            return getDialogForMaintenance(controller, tryagain, t, cancel, onDismissListener).show();
        } else if (controller != null && XTCIException.isException(t, 1)) {

            CWResources factory = controller.getCEWE().getModule(CWMResources.class).getFactory();
            if (factory != null) {
                try {
                    factory.getServiceProvider().getKeyaccountName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Its only button restarts the modules before dismissing; cancel is not run in this
            // branch.
            DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext()).setTitle(TextRes.from(R.string.say_error));
            db.setMessage(TextRes.from(R.string.error_partner_disabled));
            db.addButton(TextRes.from(R.string.button_next), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    controller.restartModules();
                    dialog.dismiss();
                }
            });
            Dialog dlg = db.create().show();
            dlg.setOnDismissListener(onDismissListener);
            return dlg;
        } else if (controller != null && (Objects.traceContains(t, OutOfMemoryRuntimeException.class) || Objects.traceContains(t,
                OutOfMemoryError.class))) {
            // Publishes the error first, then shows a dialog whose OK button runs cancel before
            // dismissing.
            MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());
            DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext()).setTitle(TextRes.from(R.string.say_error));
            db.setMessage(TextRes.from(R.string.out_of_memory));
            db.addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    if (cancel != null) {
                        cancel.run();
                    }
                    dialog.dismiss();
                }
            });
            Dialog dlg = db.create().show();
            dlg.setOnDismissListener(onDismissListener);
            return dlg;
        } else {
            // Every earlier branch needs a controller, so a null controller always ends here with
            // an IllegalStateException.
            if (controller == null) {
                throw new IllegalStateException("Controller can't be null here!");
            }

            // The unmatched handler shows the crash dialog when the home-screen option is on;
            // otherwise it runs cancel and returns null. A DSErr of type ServiceUnavailable gets
            // the internet dialog. ResourceLocked is logged as an error and gets the
            // locked-repository dialog.
            return Lang.matchTrace(t, Lang.unmatched(new Function<Dialog, Throwable>() {
                        @Override
                        public Dialog apply(Throwable err) {
                            if (isHomeScreenButtonShown) {
                                return showCrashDialog(controller, t, onDismissListener);
                            } else {
                                if (cancel != null) {
                                    cancel.run();
                                }
                                return null;
                            }
                        }
                    }), Lang.is(DSErr.class, DSErr.DSErrType.ServiceUnavailable, new Function<Dialog, DSErr>() {
                        @Override
                        public Dialog apply(DSErr err) {
                            return showInternetDialog(controller, t, tryagain, cancel,
                                    onDismissListener);
                        }
                    }), Lang.is(DSErr.class, DSErr.DSErrType.ResourceLocked, new Function<Dialog, DSErr>() {
                        @Override
                        public Dialog apply(DSErr err) {
                            LoggerFactory.getLogger(DefaultFutureManager.class).error("ResourceLocked!",
                                    t);
                            return getDialogForLockedRepository(controller, tryagain, t, cancel, onDismissListener).show();
                        }
                    })
            );
        }

    }

    /**
     * Publishes the error and returns a non-cancelable dialog that is not yet shown, so callers
     * must call show. With a retry task its button dismisses and retries; without one, it only
     * dismisses.
     */
    public static Dialog getDialogForLockedRepository(final UIController controller, final Runnable tryagain, final Throwable t, final Runnable cancel, final Dialog.ListenerOnDismiss onDismissListener) {
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());
        DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());

        db.setMessage(TextRes.from(R.string.repository_locked)).setCancelable(false);


        if (tryagain != null) {
            db.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    tryagain.run();
                }
            });
        } else {
            db.addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }
        Dialog dlg = db.create();
        // Runs cancel only when wasClosed is true, then forwards to the caller's listener either
        // way.
        dlg.setOnDismissListener((dialog, wasClosed) -> {
            if (wasClosed && cancel != null) {
                cancel.run();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog, wasClosed);
            }
        });

        return dlg;

    }

    private static Dialog showInternetDialog(final UIController controller, final Throwable t, Runnable tryagain, Runnable cancel, Dialog.ListenerOnDismiss onDismissListener) {
        // This path always omits the to-start-screen button.
        return getDialogErrorInternet(controller, false, tryagain, cancel, t, onDismissListener).show();
    }

    private static Dialog showCrashDialog(final UIController controller, final Throwable t, Dialog.ListenerOnDismiss onDismissListener) {
        // Hands the throwable to the crash UI service once. When that work is done, it calls the
        // dismiss listener on the main executor with a null dialog and false.
        Services.runOnce(controller, ServiceAndroidCrashUI.class, (serviceAndroidCrashUI) -> serviceAndroidCrashUI.submit(Thread.currentThread(), t).whenDone(Exec.inMain(), (cont)->{
            if (onDismissListener != null) {
                onDismissListener.onDismiss(null, false);
            }
            return cont;
        }));

        // the crash UI shows its own window, this placeholder only satisfies the Dialog contract
        return new Dialog() {

            // The listener passed here is ignored; only the one given to showCrashDialog is ever
            // notified.
            @Override
            public void setOnDismissListener(ListenerOnDismiss dismissListener) {

            }

            @Override
            public Dialog dismiss() {
                return this;
            }

            @Override
            public boolean isShowing() {
                // Always reports showing, while dismiss and show do nothing.
                return true;
            }

            @Override
            public Dialog show() {
                return this;
            }
        };

    }

    public static void showExceptionDialog(Throwable t, Runnable tryagain, Runnable cancel, Dialog.ListenerOnDismiss onDismissListener) {
        showExceptionDialog(null, t, tryagain, cancel, onDismissListener);
    }

    public static Dialog getDialogForMaintenance(UIController controller, Runnable tryagain, Throwable t) {
        // Delegates with null cancel and listener, so the dismiss hook built below adds nothing.
        return getDialogForMaintenance(controller, tryagain, t, null, null);
    }

    public static Dialog getDialogForMaintenance(final UIController controller, final Runnable tryagain, final Throwable t, final Runnable cancel, final Dialog.ListenerOnDismiss onDismissListener) {
        // Publishes the error and records a NETWORK_UNKNOWNSERVICE issue event while building, not
        // when showing, then returns the dialog unshown. The button is retry when a retry task
        // exists and OK otherwise; both dismiss first.
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());
        DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
        db.setTitle(TextRes.from(R.string.error_noservers_title)).setMessage(TextRes.from(R.string.error_noservers_generic)).setCancelable(false);

        if (tryagain != null) {
            db.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    tryagain.run();
                }
            });
        } else {
            db.addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }

        CWMAnalytics cwmAnalytics = controller.getCEWE().getModule(CWMAnalytics.class);
        cwmAnalytics.getAnalytics().eventIssue(IssueAction.NETWORK_UNKNOWNSERVICE);

        Dialog dlg = db.create();
        dlg.setOnDismissListener((dialog, wasClosed) -> {
            if (wasClosed && cancel != null) {
                cancel.run();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog, wasClosed);
            }
        });
        return dlg;
    }

    public static Dialog getDialogErrorInternet(final UIController controller, final boolean showToStartscreenButton, final Runnable tryagain, final Runnable cancel, final Throwable t, final Dialog.ListenerOnDismiss onDismissListener) {

        // Returns a cancelable dialog, not yet shown, whose content view gets the throwable, a
        // source-name provider and an internet-error callback bound to the controller. Buttons are
        // added in order: optional to-start-screen, settings, then optional retry.
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(t.toString());
        DialogBuilderContent db = DialogBuilderFactory.getInstance().newDialogBuilderContent(controller.getContext());
        db.setTitle(TextRes.from(R.string.error_nointernet_title));

        db.setContent(new ViewErrorInternet(controller.getContext(),
                t, Optional.some(new DefaultSourceNameProvider()),
                Optional.some(new CWInternetErrorCallback(controller))));

        db.setCancelable(true);

        if (showToStartscreenButton) {
            db.addButton(TextRes.from(R.string.tostartscreen), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    controller.goBackToHome();
                }
            });
        }
        db.addButton(TextRes.from(R.string.button_opensettings), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                // Clears ProjectCheckLog and opens network settings without dismissing the dialog.
                ProjectCheckLog.getInstance().clear();
                controller.openNetworkSettings();
            }
        });

        if (tryagain != null) {
            db.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    tryagain.run();
                }
            });
        }

        Dialog dlg = db.create();
        // cancel runs only for a dismissal reported with wasClosed true; the caller's listener is
        // notified afterwards either way.
        dlg.setOnDismissListener((dialog, wasClosed) -> {
            if (wasClosed && cancel != null) {
                cancel.run();
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialog, wasClosed);
            }
        });

        return dlg;
    }

    public static Dialog getDialogClientDisabled(final UIController controller) {

        // Publishes with a null message and returns an unshown, non-cancelable dialog with a
        // single close button.
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(null);
        DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
        db.setTitle(TextRes.from(R.string.say_error)).setMessage(TextRes.from(R.string.error_partner_unavailable)).setCancelable(false);

        db.addButton(TextRes.from(R.string.button_close), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                // Clears the setup-complete flag and commits the configuration before
                // resetApplication, so the reset runs with the flag already committed. An
                // IOException from commit is rethrown unchecked and stops both the reset and the
                // dismiss.
                CWMSetup setup = controller.getCEWE().getModule(CWMSetup.class);
                setup.getConfiguration().setSetupComplete(false);

                try {
                    controller.getCEWE().getModule(CWMConfiguration.class).commit();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                controller.resetApplication();
                dialog.dismiss();
            }
        });
        return db.create();
    }

    public static Dialog getDialogNotEnoughSpace(final UIController controller, long bytesNeeded, final Runnable close, final Runnable tryagain) {

        // Builds a non-cancelable hint naming the space needed, with an optional retry button and
        // a close button that runs its task after dismissing.
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(null);
        // Rounds up to decimal megabytes with a minimum of 1. For example, 2,500,000 bytes gives
        // 2.5, shown as 3; a count of 0 or a negative count shows 1.
        long mb = (long) Math.max(Math.ceil((bytesNeeded / 1000.0) / 1000), 1);
        DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
        db.setTitle(TextRes.from(R.string.message_title_hint)).setMessage(controller.getContext().getString(R.string.not_enough_space_free_at_least_x, mb));

        if (tryagain != null) {
            db.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    tryagain.run();
                }
            });
        }

        db.addButton(TextRes.from(R.string.button_close), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                if (close != null) {
                    close.run();
                }
            }
        });
        db.setCancelable(false);
        return db.create();
    }

    public static Dialog getDialogRetryAgain(final UIController controller, String title, final Runnable close, final Runnable tryagain, final Throwable cause) {

        // The title comes from the caller and the message from a fixed resource. Buttons are
        // optional retry, optional report (only with a cause), and close.
        MessageBusFactory.getStandardBroadcastingBus().publish("erb", ErrorBroadcast.class).onShowError(null);
        DialogBuilderMessage db = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
        db.setTitle(title).setMessage(controller.getContext().getString(R.string.libwdy1_CrashHandler_exception_occured));

        if (tryagain != null) {
            db.addButton(TextRes.from(R.string.retry), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    tryagain.run();
                }
            });
        }

        if (cause != null) {
            db.addButton(TextRes.from(R.string.report_error), new OnClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    // Submits the cause to the crash UI service without dismissing, so the dialog
                    // stays open for retry or close.
                    Services.runOnce(controller, ServiceAndroidCrashUI.class, (serviceAndroidCrashUI) -> serviceAndroidCrashUI.submit(Thread.currentThread(), cause));
                }
            });
        }

        db.addButton(TextRes.from(R.string.button_close), new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                if (close != null) {
                    close.run();
                }
            }
        });
        db.setCancelable(false);
        return db.create();
    }


    public static String getLocalizedMessage(Context c, XTCIException e) {
        // Maps an XTCIException error code to its localized string resource; codes not listed fall
        // to the default branch.
        switch (e.getErrorcode()) {
            case -10004:
                return c.getString(R.string.libcewe_error_networkunreachable);
            case -10002:
                return c.getString(R.string.libcewe_error_unkownhost);
            case -10000:
                return c.getString(R.string.libcewe_error_termsnotloadable);

            case 2:
                return c.getString(R.string.libcewe_error_xtci_2);
            case 5:
                return c.getString(R.string.libcewe_error_xtci_5);
            case 14:
                return c.getString(R.string.libcewe_error_xtci_14);
            case 68:
                return c.getString(R.string.libcewe_error_xtci_68);
            case 70:
                return c.getString(R.string.libcewe_error_xtci_70);
            case 72:
                return c.getString(R.string.libcewe_error_xtci_72);
            case 74:
                return c.getString(R.string.libcewe_error_xtci_74);
            case 75:
                return c.getString(R.string.libcewe_error_xtci_75);
            case 76:
                return c.getString(R.string.libcewe_error_xtci_76);
            case 80:
                return c.getString(R.string.libcewe1_error_xtci_80);
            case 81:
                return c.getString(R.string.libcewe1_error_xtci_81);
            case 95:
                return c.getString(R.string.libcewe_error_xtci_95);
            case 1000:
                return c.getString(R.string.libcewe_error_xtci_1000);
            case 1002:
                return c.getString(R.string.libcewe_error_xtci_1002);

            default:
                return "";
        }


    }


    /**
     * Forwards the future and callback to the superclass constructor and has no behavior of its
     * own.
     */
    private class MyEnvironmentBuilder<V> extends FutureManager.FutureEnvironmentBuilder<V> {

        protected MyEnvironmentBuilder(Future<V> future, FutureManagerCallback<V> futureManagerCallback) {
            super(future, futureManagerCallback);
        }
    }
}
