/*
 * Builds a screen for changing the account's login email. The constructor inflates the layout,
 * disables the save button and passes the fields it finds to setup. setup loads the user, shows
 * the current login and wires the save button. A click checks the typed current password against
 * the one the service holds and the new email against a regex, and only then sends the update. An
 * interceptor turns update failures into dialogs by error code. After a success the fields are
 * cleared and setup runs again, so the user is loaded afresh and both the shown current email and
 * the newsletter flag used by the next update come from the new data.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatTextView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountChangeEmail extends FrameLayout
{
    /**
     * Used for loading the user and for each update request, including those from later setup
     * calls.
     */
    private FutureManager mFutureManager = new SilentFutureManager();

    public ViewMyAccountChangeEmail(final UIController controller, final XTCIService xtciService, final Runnable onError, final Runnable onSuccess)
    {
        super(controller.getContext());

        // Inflated with no parent and added as this frame's only child.
        final View view = LayoutInflater.from(controller.getContext()).inflate(R.layout.my_account_change_email, null);
        addView(view);

        final ButtonWithLoadingIndicator buttonSave = (ButtonWithLoadingIndicator) view.findViewById(R.id.btn_save);
        // The button stays disabled until the user has loaded in setup.
        buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
        buttonSave.setText(getContext().getString(R.string.my_account_change_email_save_email_text));

        setup(controller, xtciService, onError, onSuccess, buttonSave, (AppCompatTextView) view.findViewById(R.id.ed_current_email),
                (TextInputWithHint) view.findViewById(R.id.ed_current_pw), (TextInputWithHint) view.findViewById(R.id.ed_email));
    }

    /**
     * Called from the constructor and again after each successful update; each call sets new
     * editor and click listeners, which capture the userResponse from that call.
     */
    private void setup(final UIController controller, final XTCIService xtciService, final Runnable onError, final Runnable onSuccess, final
    ButtonWithLoadingIndicator buttonSave, final AppCompatTextView edCurrentEmail, final TextInputWithHint edCurrentPw, final TextInputWithHint
            edEmail)
    {
        mFutureManager.prepare(xtciService.getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>()
        {
            @Override
            protected void onCompleted(final UserResponse userResponse)
            {
                // The button is enabled once data arrives; the helper then ties its enabled state
                // to the password and new-email fields.
                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                ViewMyAccount.addSaveButtonEnableListener(buttonSave, edCurrentPw, edEmail);

                // The current email shown is the login value from the server, not something the
                // user typed.
                edCurrentEmail.setText(userResponse.getContent().getLogin().getValue());
                edEmail.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                    {
                        // The Enter key or the IME Done action both go through the same click path
                        // as tapping the button; returning false leaves the editor's own handling
                        // in place.
                        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            buttonSave.callOnClick();
                        }
                        return false;
                    }
                });

                buttonSave.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);

                        boolean error = false;

                        // The typed password is compared locally with the one the service holds
                        // from login, so a wrong password never reaches the server.
                        final String password = xtciService.getLoginPassword();

                        // Both checks always run, so a single click marks every invalid field at
                        // once instead of stopping at the first.
                        if (!password.equals(edCurrentPw.getText()))
                        {
                            setErrorView(edCurrentPw, ViewMyAccountChangeEmail.this.getContext().getString(R.string.my_account_change_password_current_password_wrong_text));
                            error = true;
                        }
                        else
                        {
                            setErrorView(edCurrentPw, null);
                        }

                        // The new email must match BaseFormView.EMAIL_VALIDATION_REGEX in full,
                        // because String.matches anchors the pattern to the whole text.
                        if (!edEmail.getText().matches(BaseFormView.EMAIL_VALIDATION_REGEX))
                        {
                            setErrorView(edEmail, ViewMyAccountChangeEmail.this.getContext().getString(R.string.form_register_entermail));
                            error = true;
                        }
                        else
                        {
                            setErrorView(edEmail, null);
                        }

                        // Any failed check re-enables the button and returns before a request is
                        // made.
                        if (error)
                        {
                            buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                            return;
                        }

                        // The newsletter flag is taken from the user loaded by this setup call and
                        // passed back unchanged, so only the login changes.
                        mFutureManager.prepare(xtciService.updateUserAsync(edEmail.getText(), edCurrentPw.getText(), userResponse.getContent()
                                .getAcceptNewsLetter().isValue())).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor()
                        {
                            // Every branch re-enables the button and returns true. The checks
                            // against 5 and against 68, 2 each show their own message dialog. Any
                            // other throwable gets the generic exception dialog, and only that
                            // branch runs onError.
                            @Override
                            public boolean intercept(ListenableFuture<?> loginFuture, Throwable t)
                            {
                                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                if (XTCIException.isException(t, 5))
                                {
                                    DialogBuilderFactory.showMessageDialog(ViewMyAccountChangeEmail.this.getContext(), TextRes.from(R.string
                                                    .message_title_hint),
                                            TextRes.from(R.string.login_mail_invalid));
                                    return true;
                                }
                                else if (XTCIException.isException(t, 68, 2))
                                {
                                    DialogBuilderFactory.showMessageDialog(ViewMyAccountChangeEmail.this.getContext(), null, TextRes.from(R
                                            .string.error_message_xtci_68));
                                    return true;
                                }
                                else
                                {
                                    DefaultFutureManager.showExceptionDialog(controller, t, null, null, null);

                                    if (onError != null)
                                    {
                                        onError.run();
                                    }

                                    return true;
                                }
                            }
                        }).attach().addCallback(new PostFutureCallback<Void>()
                        {
                            @Override
                            protected void onCompleted(Void item)
                            {
                                // On success the button is re-enabled and an indefinite snackbar
                                // is shown until the user taps OK.
                                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                final Snackbar snackbar = Snackbar.make(ViewMyAccountChangeEmail.this,
                                        ViewMyAccountChangeEmail.this.getContext().getString(R.string.my_account_change_email_success_text), Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.button_ok, new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.show();

                                if (onSuccess != null)
                                {
                                    onSuccess.run();
                                }

                                // Clears both inputs, moves focus back to the password field and
                                // hides the keyboard before reloading.
                                clearText(edEmail, edCurrentPw);
                                edCurrentPw.requestFocus();
                                UtilsAndroid.closeKeyboard(ViewMyAccountChangeEmail.this.getContext(), ViewMyAccountChangeEmail.this.getWindowToken());

                                // Runs setup again to fetch the user, so the current-email label
                                // shows the new login and a later update uses the fresh data.
                                ViewMyAccountChangeEmail.this.setup(controller, xtciService, onError, onSuccess, buttonSave, edCurrentEmail,
                                        edCurrentPw, edEmail);
                            }
                        });
                    }
                });
            }

            @Override
            protected void onFailed(Throwable t)
            {
                DefaultFutureManager.showExceptionDialog(controller, t, null, null, null);
                if (onError != null)
                {
                    onError.run();
                }
            }
        });
    }

    /**
     * A TextInputWithHint shows the message through setError, and null clears it. Any other view
     * only gets the attention background, which ignores the message and is not removed when null
     * is passed.
     */
    protected void setErrorView(View view, String errorMsg)
    {
        if (view instanceof TextInputWithHint)
        {
            ((TextInputWithHint) view).setError(errorMsg);
        }
        else
        {
            view.setBackgroundResource(R.drawable.vgroup_attention);
        }
    }

    /**
     * Returns at once for a null array; otherwise each given input is set to the empty string.
     */
    protected void clearText(TextInputWithHint... views)
    {
        if (views == null)
        {
            return;
        }
        for (TextInputWithHint view : views)
        {
            view.setText("");
        }
    }
}
