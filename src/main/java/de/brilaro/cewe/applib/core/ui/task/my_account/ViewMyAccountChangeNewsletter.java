/*
 * Builds a screen for the account's marketing preferences: newsletter, order status updates and
 * customer survey checkboxes, plus an advertising-lock switch. The constructor inflates the layout
 * and wires the controls, then refresh loads the user and sets each control from the server
 * values. mGotFirstValuesFromServer stays false until the first load has set the controls, so
 * filling them in does not enable saving; after that, any change enables the save button. A save
 * sends all flags, then shows a snackbar and calls refresh again, which reloads the values and
 * installs a new click listener built on the fresh user.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.animation.ObjectAnimator;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.form.CheckboxWithInfoButton;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login.DialogNewsletterInfo;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.RefBoolean;

public class ViewMyAccountChangeNewsletter extends FrameLayout
{
    /**
     * Set to true once, after the first load's setChecked calls, and never reset; before that,
     * changes to the controls leave the save button disabled.
     */
    private RefBoolean mGotFirstValuesFromServer = new RefBoolean(false);
    private FutureManager mFutureManager = new SilentFutureManager();

    public ViewMyAccountChangeNewsletter(final UIController controller, final XTCIService xtciService, final Runnable onError, final Runnable
            onSuccess)
    {
        super(controller.getContext());

        final View view = LayoutInflater.from(controller.getContext()).inflate(R.layout.my_account_change_newsletter, null);
        addView(view);

        // The switch listener cross-fades these two views: the checkbox container and the
        // advertising-lock description.
        final View checkboxesContainer = view.findViewById(R.id.checkbox_container);
        final View advertisingLockDescription = view.findViewById(R.id.description_advertising_lock);

        final ButtonWithLoadingIndicator buttonSave = (ButtonWithLoadingIndicator) view.findViewById(R.id.btn_save);
        // The button stays disabled until the first user change after the values have loaded.
        buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
        buttonSave.setText(controller.getContext().getString(R.string.my_account_newsletter_save_text));

        final CheckboxWithInfoButton cbNewsletter = (CheckboxWithInfoButton) view.findViewById(R.id.cb_newsletter);
        cbNewsletter.setHint(controller.getContext().getString(R.string.my_account_newsletter_receive_newsletter));
        cbNewsletter.setInfoButtonListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The info button opens a newsletter information dialog each time it is tapped.
                DialogNewsletterInfo.createNewsletterDialog(controller.getContext()).create().show();
            }
        });
        // Each checkbox follows the same rule: any change after the first load enables the save
        // button.
        cbNewsletter.setCheckedChangedAction(() ->
        {
            if (mGotFirstValuesFromServer.get())
            {
                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
            }
        });

        final CheckboxWithInfoButton cbStatusUpdates = (CheckboxWithInfoButton) view.findViewById(R.id.cb_order_related_status_updates);
        cbStatusUpdates.setHint(controller.getContext().getString(R.string.my_account_newsletter_get_status_updates));
        cbStatusUpdates.setCheckedChangedAction(() ->
        {
            if (mGotFirstValuesFromServer.get())
            {
                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
            }
        });
        // Always hidden here; the save call then sends true for it, per the comment there.
        cbStatusUpdates.setVisibility(GONE);

        final CheckboxWithInfoButton cbSurvey = (CheckboxWithInfoButton) view.findViewById(R.id.cb_survey);
        // Shown only when the resource boolean is true; when hidden, its checked state is still
        // sent on save.
        cbSurvey.setVisibility(getResources().getBoolean(R.bool.my_acccount_show_newsletter_survey) ? VISIBLE : GONE);
        cbSurvey.setHint(controller.getContext().getString(R.string.my_account_newsletter_customer_survey));

        cbSurvey.setCheckedChangedAction(() ->
        {
            if (mGotFirstValuesFromServer.get())
            {
                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
            }
        });

        final SwitchCompat switchAdvertisingLock = (SwitchCompat) view.findViewById(R.id.switch_advertising_lock);
        switchAdvertisingLock.setText(getContext().getString(R.string.my_account_newsletter_advertising_lock));
        final CompoundButton.OnCheckedChangeListener listener;
        // An unchecked switch means the advertising lock is on: the description fades in, the
        // checkboxes fade out and all three are disabled. A checked switch does the reverse.
        switchAdvertisingLock.setOnCheckedChangeListener(listener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!isChecked)
                {
                    ObjectAnimator.ofFloat(advertisingLockDescription, View.ALPHA, 0, 1).setDuration(
                            controller.getResources().getInteger(android.R.integer.config_shortAnimTime))
                            .start();
                    ObjectAnimator.ofFloat(checkboxesContainer, View.ALPHA, 1, 0).setDuration(
                            controller.getResources().getInteger(android.R.integer.config_shortAnimTime))
                            .start();

                    cbNewsletter.setEnabled(false);
                    cbStatusUpdates.setEnabled(false);
                    cbSurvey.setEnabled(false);
                }
                else
                {
                    ObjectAnimator.ofFloat(advertisingLockDescription, View.ALPHA, 1, 0).setDuration(
                            controller.getResources().getInteger(android.R.integer.config_shortAnimTime))
                            .start();
                    ObjectAnimator.ofFloat(checkboxesContainer, View.ALPHA, 0, 1).setDuration(
                            controller.getResources().getInteger(android.R.integer.config_shortAnimTime))
                            .start();

                    cbNewsletter.setEnabled(true);
                    cbStatusUpdates.setEnabled(true);
                    cbSurvey.setEnabled(true);
                }

                // Toggling the switch also enables saving, but only after the first load.
                if (mGotFirstValuesFromServer.get())
                {
                    buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                }
            }
        });

        // First load of the server values; refresh also installs the save button's click listener.
        refresh(controller, xtciService, onError, onSuccess, buttonSave, cbNewsletter, cbStatusUpdates, cbSurvey, switchAdvertisingLock);
    }

    /**
     * Called from the constructor and after each successful save. Each call replaces the save
     * click listener with one that captures the newly loaded item.
     */
    private void refresh(final UIController controller, final XTCIService xtciService, final Runnable onError, final Runnable onSuccess,
                         final ButtonWithLoadingIndicator buttonSave, final CheckboxWithInfoButton cbNewsletter,
                         final CheckboxWithInfoButton cbStatusUpdates, final CheckboxWithInfoButton cbSurvey,
                         final SwitchCompat switchAdvertisingLock)
    {
        mFutureManager.prepare(xtciService.getUserAsync()).attach().addCallback(new PostFutureCallback<UserResponse>()
        {
            @Override
            protected void onCompleted(UserResponse item)
            {
                // setChecked fires the change actions and the switch listener only when the state
                // actually changes; on the first load the flag is still false, so none of them
                // enables saving.
                cbNewsletter.setChecked(item.getContent().getAcceptNewsLetter().isValue());
                cbStatusUpdates.setChecked(item.getContent().getReorderReminder().isValue());
                cbSurvey.setChecked(item.getContent().getAcceptSurvey().isValue());
                // The switch is the inverse of the advertising lock: a lock of true leaves the
                // switch off, which disables and fades out the checkboxes through its listener.
                switchAdvertisingLock.setChecked(!item.getContent().getAdvertisingLock().isValue());

                // Set only after all four setChecked calls, so filling in the controls on the
                // first load is not treated as a user edit.
                mGotFirstValuesFromServer.set(true);

                buttonSave.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The login comes from the loaded user and the password from the service,
                        // so only the preference flags change; the advertising lock is sent as the
                        // inverse of the switch.
                        buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                        // a hidden status update checkbox counts as checked
                        mFutureManager.prepare(xtciService.updateUserAsync(item.getContent().getLogin().getValue(), xtciService
                                .getLoginPassword(), cbNewsletter.isChecked(), !switchAdvertisingLock.isChecked(),
                                cbStatusUpdates.getVisibility() == GONE || cbStatusUpdates.isChecked(),
                                cbSurvey.isChecked())).attach().addCallback(new PostFutureCallback<Void>()
                        {
                            @Override
                            protected void onCompleted(Void item)
                            {
                                // Disabled after success until the next user edit; the refresh
                                // below reloads the values and replaces this listener.
                                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
                                final Snackbar snackbar = Snackbar.make(ViewMyAccountChangeNewsletter.this,
                                        ViewMyAccountChangeNewsletter.this.getContext().getString(R.string.my_account_newsletter_success_text), Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.button_ok, new OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        snackbar.dismiss();
                                    }
                                });
                                snackbar.show();

                                // The refresh is started before onSuccess runs, but it completes
                                // asynchronously, so onSuccess can run before the new values
                                // arrive.
                                refresh(controller, xtciService, onError, onSuccess, buttonSave, cbNewsletter, cbStatusUpdates, cbSurvey,
                                        switchAdvertisingLock);

                                if (onSuccess != null)
                                {
                                    onSuccess.run();
                                }
                            }

                            @Override
                            protected void onFailed(Throwable t)
                            {
                                // The button is re-enabled on failure so the same choices can be
                                // saved again.
                                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                                DefaultFutureManager.showExceptionDialog(controller, t, null, null, null);
                                if (onError != null)
                                {
                                    onError.run();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            protected void onFailed(Throwable t)
            {
                // If the first load fails, the button stays disabled with no click listener set,
                // so the screen cannot save.
                DefaultFutureManager.showExceptionDialog(controller, t, null, null, null);
                if (onError != null)
                {
                    onError.run();
                }
            }
        });
    }
}
