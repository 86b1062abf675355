/*
 * Shows a logout button. A tap clears the cart module's stored password, puts the button into its
 * loading state and sends logoutAsync through the controller's future manager. Success runs
 * onSuccess; failure shows the exception dialog and runs onError. In both cases the button is
 * enabled again.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountLogout extends FrameLayout {
    private FutureManager mFutureManager;

    public ViewMyAccountLogout(final UIController controller, XTCIService xtci,
                               final Runnable onError, final Runnable onSuccess) {
        super(controller.getContext());
        LayoutInflater inflater = LayoutInflater.from(controller.getContext());
        View content = inflater.inflate(R.layout.my_account_logout, null);
        addView(content);

        mFutureManager = new SilentFutureManager();

        final ButtonWithLoadingIndicator buttonLogout = (ButtonWithLoadingIndicator) content.findViewById(R.id.button_logout);
        buttonLogout.setText(getContext().getString(R.string.my_account_logout_button_text));
        buttonLogout.setOnClickListener(button -> {
            // The password is cleared before the request is sent, so it stays cleared even if the
            // logout call fails.
            controller.getCEWE().getModule(CWMCart.class).clearPassword();
            buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
            // The request is prepared on the controller's future manager rather than this view's
            // own.
            controller.getFutureManager().prepare(xtci.logoutAsync()).attach().addCallback(new PostFutureCallback<Void>() {
                @Override
                protected void onCompleted(Void o) {
                    buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }

                @Override
                protected void onFailed(Throwable e) {
                    // The button is enabled again so the user can retry after the error dialog.
                    buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                    if (onError != null) {
                        onError.run();
                    }
                }
            });
        });
    }
}
