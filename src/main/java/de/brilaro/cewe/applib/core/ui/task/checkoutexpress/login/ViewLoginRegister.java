/*
 * The checkout's account panel: when logged out it shows e-mail and password fields with a login
 * button, and when logged in it shows the login name and a logout button. Which of the two appears
 * is decided once in the constructor from the service's login state. Login runs in the background
 * through GCD, logout through the service's async call, and both report to the IViewLoginRegister
 * listener; after a successful login the e-mail is remembered in the cart module and offered again
 * next time.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * The login of the checkout: e-mail and password, or, while logged in, who is logged in and a
 * logout button.
 */
public class ViewLoginRegister extends LinearLayout {

    public interface IViewLoginRegister {
        void onLoggedOut();

        void onRegisteredUserAndLoggedIn();

        void onFinishedLogin();
    }

    private final UIController mController;
    private final XTCIService mXtci;
    private IViewLoginRegister mListener;

    public ViewLoginRegister(UIController controller) {
        super(controller.getContext());
        mController = controller;
        mXtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        setPadding(3 * padding, 3 * padding, 3 * padding, padding);
        // The view does not switch between the two states by itself after a login or logout; the
        // listener has to react.
        if (mXtci.isLoggedIn()) {
            showLoggedIn();
        } else {
            showLogin();
        }
    }

    public void setListener(IViewLoginRegister listener) {
        mListener = listener;
    }

    private void showLoggedIn() {
        // Each builder clears the view first, so calling it again replaces the content instead of
        // adding a second set of controls.
        removeAllViews();
        TextView who = new TextView(getContext());
        who.setText(getContext().getString(R.string.checkout_login_logged_in_as, mXtci.getLoginName()));
        addView(who);
        Button logout = new Button(getContext());
        logout.setText(R.string.checkout_logout);
        // Only a completed logout is passed on to the listener; with no listener set, the logout
        // still happens.
        logout.setOnClickListener(v -> mXtci.logoutAsync().addCallback(new PostFutureCallback<Void>() {
            @Override
            protected void onCompleted(Void result) {
                if (mListener != null) {
                    mListener.onLoggedOut();
                }
            }
        }));
        addView(logout);
    }

    private void showLogin() {
        removeAllViews();
        final CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
        final EditText login = new EditText(getContext());
        login.setHint(R.string.form_register_entermail);
        login.setSingleLine(true);
        login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Pre-fills the e-mail of the last successful login that the cart module remembered.
        if (cart.getRememberedLogin() != null) {
            login.setText(cart.getRememberedLogin());
        }
        addView(login, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        final EditText password = new EditText(getContext());
        password.setHint(R.string.checkout_login_password);
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(password, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        final Button button = new Button(getContext());
        button.setText(R.string.login);
        button.setOnClickListener(v -> {
            final String name = login.getText().toString().trim();
            final String pass = password.getText().toString();
            // The only check before sending is that the name holds an "@"; the password goes
            // untrimmed, exactly as typed.
            if (!name.contains("@")) {
                login.setError(getContext().getString(R.string.login_mail_invalid));
                return;
            }
            // Disabled while the login runs to avoid a second request; it is enabled again only
            // when the login fails, so after success it stays off.
            button.setEnabled(false);
            // The blocking login runs off the UI thread; the task returns TRUE only when login
            // returns normally, so an exception from it takes the onFailed path and marks the
            // password field.
            GCD.submit("checkout-login", () -> {
                mXtci.login(name, pass);
                return Boolean.TRUE;
            }).addCallback(new PostFutureCallback<Boolean>() {
                @Override
                protected void onCompleted(Boolean result) {
                    cart.rememberLogin(name);
                    if (mListener != null) {
                        mListener.onFinishedLogin();
                    }
                }

                @Override
                protected void onFailed(Throwable t) {
                    button.setEnabled(true);
                    password.setError(getContext().getString(R.string.form_login_user_password_invalid));
                }
            });
        });
        addView(button);
    }
}
