/*
 * Checks the cart's payment logic. addPaymentRecommendations compares the method and card type set
 * in the cart settings with the payments on offer and adds a recommendation where they don't
 * match. The availability queries only answer for methods and cards that are on offer. isDfmCart
 * is true only when the cart's orders are instant prints. The recommend helper reduces the
 * recommendations to their types, so the tests compare sets of types and ignore order and
 * duplicates.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend;

import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.UtilCheckout;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.core.collections.TypedMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CartStateTest {

    /**
     * Runs the recommendation step with the given settings and offered payments, and collects the
     * type of each recommendation it adds.
     */
    private static Set<RecommendationType> recommend(CEWECartProperties settings, Payment... offered) {
        Set<Recommendation> recommendations = new LinkedHashSet<>();
        CartState.addPaymentRecommendations(settings, new LinkedHashSet<>(Arrays.asList(offered)), recommendations);
        Set<RecommendationType> types = EnumSet.noneOf(RecommendationType.class);
        for (Recommendation r : recommendations) {
            types.add(r.getRecommendationType());
        }
        return types;
    }

    @Test
    public void paymentMustBeOfferedAndComplete() {
        CEWECartProperties settings = new CEWECartProperties(new TypedMap());
        Payment bill = new Payment(PaymentMethod.BILL, null, null);
        Payment visa = new Payment(PaymentMethod.CREDIT_CARD, CreditCard.VISA, null);

        // No payment method is set, so the user is asked to set one.
        assertEquals(EnumSet.of(RecommendationType.SET_PAYMENT), recommend(settings, bill, visa));

        settings.setPaymentMethod(PaymentMethod.PAYPAL);
        // PAYPAL is not among the offered payments, so the user is asked to choose a payment
        // method again.
        assertEquals(EnumSet.of(RecommendationType.SET_PAYMENT), recommend(settings, bill, visa));

        settings.setPaymentMethod(PaymentMethod.CREDIT_CARD);
        // Card payment is chosen but no card type is set yet, so the user is asked to choose a
        // card.
        assertEquals(EnumSet.of(RecommendationType.SET_CREDIT_CARD), recommend(settings, bill, visa));

        settings.setCreditCardType(CreditCard.VISA);
        // Credit card together with VISA matches the offered visa payment, so there is nothing to
        // recommend.
        assertTrue(recommend(settings, bill, visa).isEmpty());

        // a card left over from a former card payment is to be removed
        settings.setPaymentMethod(PaymentMethod.BILL);
        assertEquals(EnumSet.of(RecommendationType.REMOVE_CREDIT_CARD), recommend(settings, bill, visa));
    }

    @Test
    public void dfmCartHoldsOnlyInstantPrints() {
        CEWECartProperties settings = new CEWECartProperties(new TypedMap());
        Map<Long, List<OrderPart>> orders = new LinkedHashMap<>();
        // An empty order map does not count as an instant-print cart.
        assertFalse(UtilCheckout.isDfmCart(state(settings, orders)));

        orders.put(1L, Collections.singletonList(new OrderPart("a", ProjectType.PHOTODESK_OMS)));
        // A single order made only of a PHOTODESK_OMS part makes the cart count as instant prints.
        assertTrue(UtilCheckout.isDfmCart(state(settings, orders)));

        orders.put(2L, Collections.singletonList(new OrderPart("b", ProjectType.PHOTOBOOK)));
        // A second order containing a photo book makes the check fail, even though the first order
        // is still instant prints.
        assertFalse(UtilCheckout.isDfmCart(state(settings, orders)));
    }

    @Test
    public void cardAvailabilityNeedsCardPayment() {
        CartState state = new CartState(new CEWECartProperties(new TypedMap()),
                new LinkedHashSet<>(Arrays.asList(new Payment(PaymentMethod.CREDIT_CARD, CreditCard.VISA, null),
                        new Payment(PaymentMethod.BILL, null, null))),
                Collections.emptySet(), null, Collections.emptySet(), new LinkedHashMap<>());
        // Only BILL and CREDIT_CARD were offered, so PAYPAL is not available.
        assertTrue(state.hasPaymentMethodAvailable(PaymentMethod.BILL));
        assertFalse(state.hasPaymentMethodAvailable(PaymentMethod.PAYPAL));
        assertTrue(state.hasCreditCardAvailable(CreditCard.VISA));
        // Only a VISA card was offered, so MASTERCARD is not available.
        assertFalse(state.hasCreditCardAvailable(CreditCard.MASTERCARD));
    }

    /**
     * Builds a state from the settings and orders alone; the payments and the other sets are empty
     * and the fourth argument is null.
     */
    private static CartState state(CEWECartProperties settings, Map<Long, List<OrderPart>> orders) {
        return new CartState(settings, Collections.emptySet(), Collections.emptySet(), null,
                Collections.emptySet(), orders);
    }
}
