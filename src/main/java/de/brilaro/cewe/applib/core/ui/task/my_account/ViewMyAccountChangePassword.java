/*
 * Builds the change-password form, with its save button kept disabled until the current user has
 * loaded, and sends the new password to the server. When the user load succeeds, the stored
 * response is captured by the save listener and reused for the update call. A tap on save, or
 * Done/Enter in the repeat field, runs local validation, which marks fields through setErrorView.
 * Only then is updateUserAsync sent. Success clears the fields and reports through a snackbar and
 * onSuccess; any failure shows the exception dialog and runs onError.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.support.design.widget.Snackbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountChangePassword extends FrameLayout {
    /**
     * Lower bound for the new password's length; a 5-character password is rejected, a 6-character
     * one passes this check.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private FutureManager mFutureManager;

    public ViewMyAccountChangePassword(final UIController controller, final XTCIService xtci,
                                       final Runnable onError, final Runnable onSuccess) {
        super(controller.getContext());

        mFutureManager = new SilentFutureManager();

        LayoutInflater inflater = LayoutInflater.from(controller.getContext());
        View content = inflater.inflate(R.layout.my_account_change_password, null);
        addView(content);
        final ButtonWithLoadingIndicator saveButton = (ButtonWithLoadingIndicator) content.findViewById(R.id.btn_save);
        // Disabled first so nothing can be submitted before the user response exists, because the
        // update below needs its login and newsletter values.
        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
        saveButton.setText(getContext().getString(R.string.my_account_change_password_save_password_text));
        final TextInputWithHint newPasswordEditText =
                (TextInputWithHint) content.findViewById(R.id.ed_new_pw);
        final TextInputWithHint newPasswordEditTextRepeat =
                (TextInputWithHint) content.findViewById(R.id.ed_new_pw_repeat);
        final TextInputWithHint currentPasswordEditText =
                (TextInputWithHint) content.findViewById(R.id.ed_current_pw);

        // Every listener is installed inside this success callback, so if loading fails the button
        // is never wired and stays disabled.
        mFutureManager.prepare(xtci.getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>() {
            @Override
            protected void onCompleted(final UserResponse response) {
                // user loaded
                saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                // Wired only after loading, so typing cannot re-enable the button while the user
                // response is still missing.
                ViewMyAccount.addSaveButtonEnableListener(
                        saveButton, newPasswordEditText, newPasswordEditTextRepeat, currentPasswordEditText);
                newPasswordEditTextRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        // A hardware Enter key or the keyboard's Done action on the last field
                        // takes the same path as tapping save, including validation.
                        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                (actionId == EditorInfo.IME_ACTION_DONE)) {
                            saveButton.callOnClick();
                        }
                        // Returning false leaves the event unconsumed, so the keyboard's default
                        // handling still runs after the click.
                        return false;
                    }
                });

                saveButton.setOnClickListener(self -> {
                    // validation
                    saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                    boolean invalid = false;

                    // The current password is compared locally with the password xtci holds for
                    // the login, without a server round trip.
                    if (!xtci.getLoginPassword().equals(currentPasswordEditText.getText())) {
                        invalid = true;
                        setErrorView(currentPasswordEditText,
                                getContext().getString(R.string.my_account_change_password_current_password_wrong_text));
                    } else {
                        setErrorView(currentPasswordEditText, null);
                    }

                    // passwords identical?
                    if (!newPasswordEditText.getText().equals(
                            newPasswordEditTextRepeat.getText())) {
                        invalid = true;
                        setErrorView(newPasswordEditText,
                                getContext().getString(R.string.libcewe1_PanelEditUser_passwords_not_equal));
                        setErrorView(newPasswordEditTextRepeat,
                                getContext().getString(R.string.libcewe1_PanelEditUser_passwords_not_equal));
                    } else {
                        setErrorView(newPasswordEditText, null);
                        setErrorView(newPasswordEditTextRepeat, null);
                    }

                    // new password long enough?
                    if (newPasswordEditText.getText().length() < MIN_PASSWORD_LENGTH) {
                        invalid = true;
                        setErrorView(newPasswordEditText,
                                getContext().getString(R.string.libcewe1_PanelEditUser_shortpassword, "6"));
                    } else {
                        // Clears only when nothing failed so far, so an earlier mismatch error on
                        // this field is not erased. Example: "abcdefg" vs "abcdefh" has length 7
                        // and passes, but invalid is already true, so the mismatch message stays.
                        if (!invalid) {
                            setErrorView(newPasswordEditText, null);
                        }
                    }

                    if (invalid) {
                        saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                        return;
                    }

                    // update password
                    mFutureManager.prepare(xtci.updateUserAsync(
                            response.getContent().getLogin().getValue(),
                            newPasswordEditText.getText(),
                            response.getContent().getAcceptNewsLetter().isValue()
                    )).attach().addCallback(new PostFutureCallback<Void>() {
                        @Override
                        protected void onCompleted(Void o) {
                            saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                            Snackbar snackbar = Snackbar.make(
                                    ViewMyAccountChangePassword.this,
                                    getContext().getString(R.string.my_account_change_password_success_text),
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.button_ok, self -> snackbar.dismiss());
                            snackbar.show();
                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                            // Fields are emptied after success so the old and new passwords do not
                            // stay on screen; focus returns to the first field and the keyboard is
                            // closed.
                            clearText(newPasswordEditText,
                                    newPasswordEditTextRepeat,
                                    currentPasswordEditText);
                            currentPasswordEditText.requestFocus();
                            UtilsAndroid.closeKeyboard(getContext(),
                                    ViewMyAccountChangePassword.this.getWindowToken());
                        }

                        @Override
                        protected void onFailed(Throwable e) {
                            saveButton.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                            DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                            if (onError != null) {
                                onError.run();
                            }
                        }
                    });
                });
            }

            @Override
            protected void onFailed(Throwable e) {
                // A failed user load leaves the form inert, with the save button still disabled.
                DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                if (onError != null) {
                    onError.run();
                }
            }
        });
    }

    /**
     * For TextInputWithHint a null text clears the error; any other view only ever gets the
     * attention background, which a null text does not remove.
     */
    protected void setErrorView(View view, String accountValidationText) {
        if (view instanceof TextInputWithHint) {
            TextInputWithHint textInput = (TextInputWithHint) view;
            textInput.setError(accountValidationText);
        } else {
            view.setBackgroundResource(R.drawable.vgroup_attention);
        }
    }

    protected void clearText(TextInputWithHint... editTexts) {
        // A null array is tolerated; an empty one does nothing.
        if (editTexts == null) {
            return;
        }

        for (TextInputWithHint editText : editTexts) {
            editText.setText("");
        }
    }
}
