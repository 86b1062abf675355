package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.ShipmentMethod;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.PostFutureCallback;

import java.util.List;
import java.util.Set;

import std.Optional;

/**
 * The delivery step of the checkout: the user picks how the order reaches them (by mail, at a
 * store), and goToNextStep then leads to the step that this choice needs (address or store).
 */
public class DialogDelivery {

    public interface ListenerDeliveryDialog {
        void onError(Dialog dialog, CartChanges changes);

        void onCancel(Dialog dialog, CartChanges changes);

        void onOk(Dialog dialog, CartChanges changes);
    }

    public interface ListenerDeliveryNextStep {
        /**
         * Mail order: the shipping address comes next.
         */
        void onEditAdress();

        /**
         * A store (or pickup point) was chosen.
         */
        void onUpdateCheckout(long posId, String pickupPointId);
    }

    public interface ListenerNoLocation {
        /**
         * No store was chosen; posId is empty then.
         */
        void onNoLocation(Optional<Long> posId, boolean noParcelShop);
    }

    /**
     * Offers the delivery types of the order server, the current one checked. Next writes the
     * choice into the changes (not into the cart) and reports onOk; Back reports onCancel; a
     * failure to read the types reports onError.
     */
    public static Dialog showDelivery(final UIController controller, ServicePermissions<?> permissions,
                                      final CartChanges changes, final ListenerDeliveryDialog listener) {
        final RadioGroup group = new RadioGroup(controller.getContext());
        group.setOrientation(LinearLayout.VERTICAL);
        group.setGravity(Gravity.CENTER_VERTICAL);
        int padding = UIProperties.GetPadding();
        group.setPadding(3 * padding, 3 * padding, 3 * padding, padding);

        FullscreenDialogBuilder builder = UtilDialog.createFullscreenWrapped(controller, group,
                controller.getResources().getString(R.string.shipping), 0.8F);
        builder.setAutoDismiss(false);
        builder.setNextButtonListener(dialog -> {
            int checked = group.getCheckedRadioButtonId();
            if (checked >= 0) {
                changes.setDeliveryType(DeliveryType.values()[checked]);
                listener.onOk(dialog, changes);
            }
        });
        builder.setBackButtonListener(dialog -> listener.onCancel(dialog, changes));
        final Dialog dialog = builder.create();
        dialog.show();

        final XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        GCD.submit("delivery-types", xtci::getDeliveryTypes).addCallback(new PostFutureCallback<List<DeliveryType>>() {
            @Override
            protected void onCompleted(List<DeliveryType> types) {
                for (DeliveryType type : types) {
                    RadioButton button = new RadioButton(controller.getContext());
                    button.setId(type.ordinal());
                    button.setText(Formatter.formatDeliveryType(controller.getContext(),
                            controller.getCEWE().getModule(CWMResources.class).getFactory(), type));
                    button.setPadding(padding, padding, padding, padding);
                    group.addView(button);
                    if (type == changes.getDeliveryType()) {
                        group.check(type.ordinal());
                    }
                }
            }

            @Override
            protected void onFailed(Throwable t) {
                listener.onError(dialog, changes);
            }
        });
        return dialog;
    }

    /**
     * After the delivery type: mail order goes on to the address; store delivery takes the user's
     * store. Without a store, or without a delivery type, noLocation is told.
     */
    public static void goToNextStep(final UIController controller, final ListenerDeliveryNextStep next,
                                    final ListenerNoLocation noLocation, final CartChanges changes,
                                    Set<ShipmentMethod> availableShipmentMethods, Address billingAddress) {
        DeliveryType type = changes == null ? null : changes.getDeliveryType();
        if (type == DeliveryType.MAIL_ORDER) {
            next.onEditAdress();
        } else if (type == DeliveryType.POINT_OF_SALES || type == DeliveryType.ON_SITE) {
            XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
            xtci.getLastStoreAsync().addCallback(new PostFutureCallback<StoreLocation>() {
                @Override
                protected void onCompleted(StoreLocation store) {
                    if (store != null && store.getLocId() != null) {
                        next.onUpdateCheckout(store.getLocId().getValue(), null);
                    } else {
                        noLocation.onNoLocation(Optional.none(), false);
                    }
                }

                @Override
                protected void onFailed(Throwable t) {
                    noLocation.onNoLocation(Optional.none(), false);
                }
            });
        } else {
            noLocation.onNoLocation(Optional.none(), false);
        }
    }
}
