package de.brilaro.cewe.applib.core.ui.task.checkoutexpress;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.OrderPart;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.ProjectType;

import java.util.List;

/**
 * Checks on the cart that the checkout screens share.
 */
public final class UtilCheckout {

    private UtilCheckout() {
    }

    /**
     * True for a cart that holds orders and only instant prints for the photo machine in a store.
     */
    public static boolean isDfmCart(CartState cartState) {
        if (cartState == null || cartState.getOrders().isEmpty()) {
            return false;
        }
        for (List<OrderPart> parts : cartState.getOrders().values()) {
            for (OrderPart part : parts) {
                if (part.getProjectType() != ProjectType.PHOTODESK_OMS) {
                    return false;
                }
            }
        }
        return true;
    }
}
