package de.brilaro.cewe.applib.core.ui.task.shoppingcart.checkout_steps;

import de.brilaro.shoppingcart.Cart;
import de.brilaro.shoppingcart.Order;

import org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * Changes of the cart made by the checkout steps.
 */
public final class ModelHelper
{
    private ModelHelper()
    {
    }

    /**
     * Removes the order from the cart and stores the cart; a failed store is only logged.
     */
    public static void removeOrder(Order order, Cart cart)
    {
        cart.getOrders().remove(order);
        try
        {
            cart.commit();
        }
        catch (IOException e)
        {
            LoggerFactory.getLogger(ModelHelper.class).error("Could not store the cart", e);
        }
    }
}
