package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

/**
 * Lets the user enter (or clear) the membership number of the checkout's loyalty program.
 */
public class DialogLoyalty {

    public interface ListenerLoyaltySelected {
        /**
         * The entered membership; its type is null when the user cleared the number.
         */
        void onSelected(LoyaltyPartnerData data);
    }

    /**
     * The first supported partner is the program; Next reports its membership, Back runs onCancel.
     */
    public static void showLoyaltySelection(final UIController controller, ModelLoyaltyProgram model,
                                            final ListenerLoyaltySelected listener, final Runnable onCancel) {
        final LoyaltyPartner partner = model.getSupportedLoyaltyPartners().get(0);
        LoyaltyProgram program = LoyaltyProgram.findProgram(partner.getId(), LoyaltyProgram.PAYBACK);
        final ViewLoyalty view = new ViewLoyalty(controller.getContext(), model);
        FullscreenDialogBuilder builder = UtilDialog.createFullscreenWrapped(controller, view,
                controller.getResources().getString(program.getNameRes()), 0.8F);
        builder.setAutoDismiss(false);
        builder.setNextButtonListener(dialog -> {
            String number = view.getNumber();
            listener.onSelected(number.isEmpty() ? new LoyaltyPartnerData()
                    : new LoyaltyPartnerData(partner.getId(), number));
            controller.postIn(10, dialog::dismiss);
        });
        builder.setBackButtonListener(dialog -> {
            onCancel.run();
            controller.postIn(10, dialog::dismiss);
        });
        builder.create().show();
    }
}
