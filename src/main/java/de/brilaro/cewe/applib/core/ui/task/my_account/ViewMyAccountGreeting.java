/*
 * Builds the account header: a title line that becomes a personal greeting once the billing
 * address arrives, and below it, if one is known, the last used store. Both lookups are
 * asynchronous and independent. An address failure still shows a greeting, with an empty name,
 * plus the exception dialog and onError. A store lookup that fails or returns null adds nothing.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountGreeting extends LinearLayout {
    public ViewMyAccountGreeting(final UIController controller, XTCIService xtci, final Runnable onError) {
        super(controller.getContext());
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout user = new LinearLayout(getContext());
        user.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setText(R.string.nav_account);
        title.setTextAppearance(getContext(), R.style.TextAppearance_Small);
        user.addView(title);

        // Twice the standard margin, used on every side of both the user block and the store view.
        final int padding = UIProperties.GetMargin() * 2;
        user.setPadding(padding, padding, padding, padding);

        xtci.getBillingAddressAsync().addCallback(new PostFutureCallback<Address>() {
            @Override
            protected void onCompleted(Address address) {
                // With a null address the name argument is empty, so the greeting appears without
                // a name instead of the text "null null".
                String greeting = getContext().getString(R.string.my_account_overview_greeting_text,
                        address == null ? "" : address.getFirstname() + " " + address.getLastname());
                title.setText(greeting);
            }

            @Override
            protected void onFailed(Throwable e) {
                String greeting = getContext().getString(R.string.my_account_overview_greeting_text, "");
                title.setText(greeting);
                DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);
                if (onError != null) {
                    onError.run();
                }
            }
        });

        // Added now, before either lookup finishes, so a store view added later always appears
        // below it.
        addView(user);

        // This is a plain FutureCallback, not a PostFutureCallback, so the view creation is posted
        // with main.run to run on the main thread.
        xtci.getLastStoreAsync().addCallback(new FutureCallback<StoreLocation>() {
            @Override
            public void onSuccess(final StoreLocation storeLocation) {
                if (storeLocation != null) {
                    main.run(() -> {
                        ViewLastFilial filial = new ViewLastFilial(controller.getContext(), storeLocation);
                        filial.setPadding(padding, padding, padding, padding);
                        addView(filial);
                    });
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // ignore
            }
        });
    }
}
