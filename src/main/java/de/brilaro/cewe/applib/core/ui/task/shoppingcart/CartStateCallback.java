package de.brilaro.cewe.applib.core.ui.task.shoppingcart;

/**
 * Hears when the shopping cart screen finds the cart empty.
 */
public interface CartStateCallback {
    void onCartEmpty();
}
