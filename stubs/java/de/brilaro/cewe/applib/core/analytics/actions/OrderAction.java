// Stand-in for the analytics service's event kinds (analytics can't be had here): the OrderAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum OrderAction
{
   STARTED, LOGIN_STARTED, LOGIN_SUCCESSFUL, BILLING_STARTED, BILLING_SUCCESSFULL, SHIPPING_STARTED, SHIPPING_SUCCESSFULL, PAYMETHOD_STARTED, PAYMETHOD_SUCCESSFUL, RENDER_STARTED, UPLOAD_STARTED, SUCCESSFUL
}
