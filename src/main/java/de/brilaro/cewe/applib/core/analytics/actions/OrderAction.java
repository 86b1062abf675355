package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * The steps of an order, from the checkout's start to its success.
 */
public enum OrderAction {
    STARTED, LOGIN_STARTED, LOGIN_SUCCESSFUL, BILLING_STARTED, BILLING_SUCCESSFULL, SHIPPING_STARTED, SHIPPING_SUCCESSFULL, PAYMETHOD_STARTED, PAYMETHOD_SUCCESSFUL, RENDER_STARTED, UPLOAD_STARTED, SUCCESSFUL
}
