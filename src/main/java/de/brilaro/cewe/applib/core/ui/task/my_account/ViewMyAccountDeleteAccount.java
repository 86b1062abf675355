/*
 * Shows the delete-account explanation and a delete button. The button asks for confirmation
 * before calling deleteUserAsync. The confirmation dialog stays open while the request runs and is
 * dismissed from the success or failure callback. Success clears the cart module's stored password
 * and remembered login, shows a snackbar and runs onSuccess. Failure shows either a dedicated
 * message for one error code or the generic exception dialog, then runs onError.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountDeleteAccount extends FrameLayout {
    private FutureManager mFutureManager;

    public ViewMyAccountDeleteAccount(final UIController controller, final XTCIService xtci,
                                      final Runnable onError, final Runnable onSuccess) {
        super(controller.getContext());
        LayoutInflater inflater = LayoutInflater.from(controller.getContext());
        View content = inflater.inflate(R.layout.my_account_delete_account, null);
        addView(content);

        mFutureManager = new SilentFutureManager();

        HtmlTextView description = (HtmlTextView) content.findViewById(R.id.description);
        // The two text parts are joined with two HTML line breaks, which HtmlTextView renders as a
        // blank line between paragraphs.
        description.setText(String.format("%s<br><br>%s",
                getContext().getString(R.string.my_account_delete_account_info_text_part_1),
                getContext().getString(R.string.my_account_delete_account_info_text_part_2)));

        final ButtonWithLoadingIndicator deleteButton = (ButtonWithLoadingIndicator) content.findViewById(R.id.btn_delete);
        deleteButton.setText(getContext().getString(R.string.my_account_delete_account_button_text));

        // A tap only opens the yes/no dialog; nothing is sent until yes is chosen.
        deleteButton.setOnClickListener(button -> {
            DialogBuilderMessage message = DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
            message.setTitle(R.string.message_title_hint);
            // The login name in the warning comes from the controller's CWMXTCIService module, not
            // from the xtci argument.
            String login =
                    controller.getCEWE().getModule(CWMXTCIService.class).getXTCI().getLoginName();
            message.setMessage(getContext().getString(R.string.my_account_delete_account_dialog_warning_text,
                    login));
            message.addButton(R.string.no, dialog -> dialog.dismiss());
            // The dialog is not dismissed here, so it stays visible during the request; both
            // callbacks dismiss it at the end.
            message.addButton(R.string.yes, dialog -> {
                deleteButton.setViewState(
                        ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                mFutureManager.prepare(xtci.deleteUserAsync()).attach()
                        .addCallback(new PostFutureCallback<Void>() {
                            @Override
                            protected void onCompleted(final Void o) {
                                // Clearing the stored password and the remembered login stops the
                                // deleted account from being used again for a login.
                                controller.getCEWE().getModule(CWMCart.class).clearPassword();
                                controller.getCEWE().getModule(CWMCart.class).rememberLogin(null);

                                deleteButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                // Anchored on the controller's content view rather than on this
                                // view.
                                Snackbar snackbar = Snackbar.make(controller.getContentView(),
                                        getContext().getString(R.string.my_account_delete_account_success_text),
                                        Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.button_ok, view -> snackbar.dismiss());
                                snackbar.show();
                                if (onSuccess != null) {
                                    onSuccess.run();
                                }
                                dialog.dismiss();
                            }

                            @Override
                            protected void onFailed(Throwable e) {
                                deleteButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                // Error code 20 gets its own dialog with a fixed message and an OK
                                // button; every other failure goes to the generic exception
                                // dialog.
                                if (XTCIException.isException(e, 20)) {
                                    DialogBuilderMessage message =
                                            DialogBuilderFactory.getInstance().newDialogBuilderMessage(controller.getContext());
                                    message.setTitle(R.string.say_error);
                                    message.setMessage(getContext().getString(R.string.error_message_xtci_20));
                                    message.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                                    message.create().show();
                                } else {
                                    DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                                }
                                // onError runs after the error dialog is shown, in both error
                                // branches.
                                if (onError != null) {
                                    onError.run();
                                }
                                dialog.dismiss();
                            }
                        });
            });
            message.create().show();
        });
    }
}
