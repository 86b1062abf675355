package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * How the partner (retailer) of the app was chosen: from a campaign reference (Play Store
 * referrer, install attribution, preinstalled stub), by the user, or by a code.
 */
public enum RetailerAction {
    GOOGLEPLAY, ADJUST, STUB_TELEKOM, MANUAL, CODE
}
