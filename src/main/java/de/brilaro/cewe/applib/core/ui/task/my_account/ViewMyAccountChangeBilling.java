/*
 * Builds a vertical panel for editing the account's billing address. It fetches the address
 * asynchronously, reports its salutation and country to analytics, and only then fills the panel
 * with an address form and a save button. The save button hands the edit to the form, which calls
 * back through its listener; a non-null result shows a success snackbar and runs onSuccess. The
 * panel stays invisible until a background call on the form finishes, and then fades in. A failure
 * of either the fetch or that background call shows an exception dialog and runs onError.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.animation.ObjectAnimator;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address.ViewAddress;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewMyAccountChangeBilling extends LinearLayout
{
    /**
     * Shared by the initial address fetch and by every save, because it is passed into
     * onSaveAlterations on each click.
     */
    private FutureManager mFutureManager = new SilentFutureManager();

    public ViewMyAccountChangeBilling(UIController controller, XTCIService xtciService, Runnable onError, Runnable onSuccess)
    {
        super(controller.getContext());

        setOrientation(LinearLayout.VERTICAL);
        // Twice the global margin, used for the panel's top and bottom padding and again below for
        // all four sides of the save button.
        final int padding = UIProperties.GetMargin() * 2;
        setPadding(0, padding, 0, padding);

        // Nothing is added to the layout until this fetch completes, so on failure the panel stays
        // empty and only the error path below runs.
        mFutureManager.prepare(xtciService.getBillingAddressAsync()).attach().addCallback(new PostFutureCallback<Address>()
        {
            @Override
            protected void onCompleted(final Address address)
            {
                // Runs before the form is built; the tracker does nothing for a null address and
                // skips each field that is null.
                ViewMyAccountChangeBilling.trackUserProperties(address, controller);
                final ViewAddress viewAddress = new ViewAddress(controller, address, AddressType.BILLING_PRIVATE_MAIL);
                final ButtonWithLoadingIndicator buttonSave = new ButtonWithLoadingIndicator(ViewMyAccountChangeBilling.this.getContext());

                // Re-enables the button whatever the outcome, so the user can retry after a save
                // that returned null.
                viewAddress.setListener(savedAddress ->
                {
                    buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

                    if (savedAddress != null) //We would expect the address instance if the save was successful
                    {
                        // An indefinite snackbar stays on screen until the user taps OK, which
                        // dismisses it.
                        final Snackbar snackbar = Snackbar.make(ViewMyAccountChangeBilling.this,
                                ViewMyAccountChangeBilling.this.getContext().getString(R.string.my_account_change_billing_address_success_text), Snackbar.LENGTH_INDEFINITE);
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
                    }
                });

                ViewMyAccountChangeBilling.this.addView(viewAddress);

                buttonSave.setGravity(Gravity.RIGHT);
                buttonSave.setText(R.string.my_account_change_billing_address_save_text);
                buttonSave.setPadding(padding, padding, padding, padding);
                buttonSave.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The button is disabled while loading so a second tap cannot start a
                        // parallel save; the form's listener above re-enables it.
                        buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
                        viewAddress.onSaveAlterations(AddressEnums.Type.Billing, mFutureManager);
                    }
                });

                // The button starts disabled and is only enabled once the background task below
                // completes, on success or on error.
                buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
                ViewMyAccountChangeBilling.this.addView(buttonSave, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Keeps the panel hidden while the form may still be loading, so partly filled
                // fields are not shown.
                ViewMyAccountChangeBilling.this.setAlpha(0);

                // The return value of isFullyLoaded is ignored, and the call runs off the main
                // thread; the result checked below only tells whether the task completed or
                // failed.
                Task.create(Exec.inBackground(), () ->
                {
                    viewAddress.isFullyLoaded();
                    return Result.none();
                }).whenDone(Exec.inMain(), result ->
                {
                    // The button is enabled on both outcomes, so it becomes usable even when the
                    // error branch runs.
                    buttonSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
                    if (result.isOk())
                    {
                        // After a 150 ms delay the panel fades from alpha 0 to 1 over the
                        // platform's short animation time.
                        ViewMyAccountChangeBilling.this.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ObjectAnimator.ofFloat(ViewMyAccountChangeBilling.this, View.ALPHA, 0, 1).setDuration(
                                        controller.getResources().getInteger(android.R.integer.config_shortAnimTime))
                                        .start();
                            }
                        }, 150);
                    }
                    else
                    {
                        // On this path the panel keeps alpha 0, so the user sees only the dialog.
                        DefaultFutureManager.showExceptionDialog(controller, result
                                .getErr(), null, null, null);

                        if (onError != null)
                        {
                            onError.run();
                        }
                    }
                    return Result.none();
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
     * Static so other screens can call it without an instance; each non-null field (salutation,
     * ISO country) is set as an analytics user property, and a null address sets nothing.
     */
    public static void trackUserProperties(Address address,UIController controller)
    {
        if(address != null)
        {
            String salutation = address.getSalutation();
            String country = address.getIsoCountry();

            AbsAnalyticsCewe analytics = controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
            if(salutation != null)
            {
                analytics.setUserPropertySalutation(salutation);
            }
            if(country != null)
            {
                analytics.setUserPropertyCountry(country);
            }
        }
    }
}
