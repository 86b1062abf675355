/*
 * Logs a user in before checkout using static helpers only. show runs its work inside a waiting
 * dialog. It can first try the login name and password remembered by the cart module against the
 * XTCI service. On success the listener's onLoggedIn runs on the main thread; otherwise a
 * fullscreen login/register dialog is opened there. An interruption is reported as onCancel, while
 * other failures are only logged and the listener gets no callback.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialog;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.log.Log;

public class DialogLogin {

    /**
     * Returns true only when both stored values are non-null and the XTCI login returns without
     * throwing. Any throwable is handed to Interrupt.rethrow; if that returns, the result is
     * false.
     */
    protected static boolean tryLoginWithStoredData(final UIController controller) throws InterruptedException {
        try {
            CWMCart cart = controller.getCEWE().getModule(CWMCart.class);
            String userName = cart.getRememberedLogin();
            String password = cart.getRememberedPassword();
            if (userName != null && password != null) {
                CWMXTCIService xtciService = controller.getCEWE().getModule(CWMXTCIService.class);
                xtciService.getXTCI().login(userName, password);
                return true;
            }
        } catch (Throwable t) {
            Interrupt.rethrow(t);
        }
        return false;
    }

    /**
     * This overload always tries the remembered login before showing the dialog.
     */
    public static void show(final UIController ctrl, final ListenerLogin listener) {
        show(ctrl, true, listener);
    }

    public static void show(final UIController ctrl, final boolean tryDefaultLogin, final ListenerLogin listener) {
        WaitingDialog.forRunnable(ctrl.getContext(), true, null, () -> {
            try {
                boolean loggedIn = false;
                if (tryDefaultLogin) {
                    loggedIn = tryLoginWithStoredData(ctrl);
                }
                if (loggedIn) {
                    // Listener calls and dialog creation are sent to the main thread through
                    // main.run, because this code runs inside the waiting dialog's runnable.
                    main.run(listener::onLoggedIn);
                } else {
                    main.run(() -> showLoginDialog(ctrl, listener));
                }
            } catch (Throwable t) {
                if (Interrupt.isInterrupt(t)) {
                    main.run(listener::onCancel);
                } else {
                    // Only logged, so callers must not rely on receiving a callback in this case.
                    Log.e(DialogLogin.class, t);
                }
            }
        });

    }

    protected static void showLoginDialog(final UIController ctrl, final ListenerLogin listener) {

        final ViewLoginRegister vLogReg = new ViewLoginRegister(ctrl);
        // The back button reports onCancel first and then dismisses the dialog after a short delay
        // through postIn.
        final FullscreenDialog dlg = UtilDialog.createFullscreen(ctrl, vLogReg, ctrl.getContext().getString(R.string.login))
                .setBackButtonListener(dialog -> {
                    listener.onCancel();
                    ctrl.postIn(10, dialog::dismiss);
                }
                )
                .create();

        vLogReg.setListener(new ViewLoginRegister.IViewLoginRegister() {

            @Override
            public void onLoggedOut() {
                listener.onLoggedOut();
                ctrl.postIn(10, dlg::dismiss);
            }

            @Override
            public void onRegisteredUserAndLoggedIn() {
                // Unlike logout and finished login, a registration does not dismiss the dialog
                // here.
                listener.onRegisteredAndLoggedIn();
            }

            @Override
            public void onFinishedLogin() {
                listener.onLoggedIn();
                ctrl.postIn(10, dlg::dismiss);
            }
        });

        dlg.show();
    }

    public interface ListenerLogin {
        void onCancel();
        void onLoggedOut();
        void onRegisteredAndLoggedIn();
        void onLoggedIn();
    }
}
