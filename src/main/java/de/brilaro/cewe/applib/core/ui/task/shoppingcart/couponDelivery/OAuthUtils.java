package de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery;

/**
 * Access to the API keys and secrets of the online services.
 */
public final class OAuthUtils {

    private OAuthUtils() {
    }

    /** Hands the stored value on as delivered (the keys are used in the form the resources hold them). */
    public static String decrypt(String value) {
        return value;
    }
}
