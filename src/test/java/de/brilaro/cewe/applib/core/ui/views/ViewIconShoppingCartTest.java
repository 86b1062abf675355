/*
 * Sets the cart count to 2, clears Robolectric's invalidation flag so that first call is not
 * counted, and then checks that changing the count to 3 invalidates the view.
 */
package de.brilaro.cewe.applib.core.ui.views;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewIconShoppingCartTest {

    @Test
    public void aNewCountRedrawsTheIcon() {
        ViewIconShoppingCart cart = new ViewIconShoppingCart(RuntimeEnvironment.getApplication());
        cart.setNumberOfItems(2);
        shadowOf(cart).clearWasInvalidated();
        cart.setNumberOfItems(3);
        assertTrue(shadowOf(cart).wasInvalidated());
    }
}
