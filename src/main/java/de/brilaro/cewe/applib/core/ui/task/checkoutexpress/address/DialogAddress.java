package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.address;

import android.widget.Button;
import android.widget.LinearLayout;

import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps.CartChanges;
import de.brilaro.cewe.resources.provider.addresslayoutprovider.AddressType;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;

/**
 * The checkout's dialogs for the billing and the shipping address.
 */
public class DialogAddress {

    public interface ListenerAddress {
        /**
         * The user removed the shipping address (the goods go to the billing address again).
         */
        void onDelete(Address address, Dialog dialog);

        void onCancel(Dialog dialog);

        /**
         * The address was saved; its id (null when there is no own shipping address).
         */
        void onAddressChanged(Long addressId);
    }

    /**
     * Edits the billing address; a saved address is stored with the user.
     */
    public static Dialog showBilling(UIController controller, Address address, ListenerAddress listener,
                                     boolean cancelable) {
        return show(controller, null, address, listener, false, cancelable, AddressEnums.Type.Billing,
                AddressType.BILLING_PRIVATE_MAIL, R.string.bill_adress);
    }

    /**
     * Edits the shipping address; a saved address is stored with the user and put into the
     * changes. In edit mode the address can also be removed.
     */
    public static Dialog showShipping(UIController controller, CartChanges changes, Address address,
                                      ListenerAddress listener, boolean isEdit, boolean cancelable) {
        return show(controller, changes, address, listener, isEdit, cancelable, AddressEnums.Type.Delivery,
                AddressType.SHIPPING_PRIVATE_MAIL, R.string.shipping);
    }

    private static Dialog show(final UIController controller, final CartChanges changes, final Address address,
                               final ListenerAddress listener, boolean isEdit, final boolean cancelable,
                               final AddressEnums.Type type, AddressType addressType, int title) {
        final ViewAddress viewAddress = new ViewAddress(controller, address, addressType);
        LinearLayout content = new LinearLayout(controller.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(viewAddress);
        Button delete = null;
        if (isEdit) {
            delete = new Button(controller.getContext());
            delete.setText(R.string.delete);
            content.addView(delete);
        }

        FullscreenDialogBuilder builder = UtilDialog.createFullscreenWrapped(controller, content,
                controller.getResources().getString(title), 0.8F);
        builder.setAutoDismiss(false);
        builder.setCancelable(cancelable);
        builder.setNextButtonListener(dialog -> {
            viewAddress.setListener(saved -> {
                if (saved != null) {
                    if (changes != null) {
                        changes.setShippingAddress(saved);
                    }
                    controller.postIn(10, dialog::dismiss);
                    listener.onAddressChanged(saved.getId());
                }
            });
            viewAddress.onSaveAlterations(type, controller.getFutureManager());
        });
        builder.setBackButtonListener(dialog -> {
            if (cancelable) {
                listener.onCancel(dialog);
            }
        });
        final Dialog dialog = builder.create();
        if (delete != null) {
            delete.setOnClickListener(v -> listener.onDelete(address, dialog));
        }
        dialog.show();
        return dialog;
    }
}
