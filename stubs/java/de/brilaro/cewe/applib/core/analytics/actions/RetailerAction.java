// Stand-in for the analytics service's event kinds (analytics can't be had here): the RetailerAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum RetailerAction
{
   ADJUST, CODE, GOOGLEPLAY, MANUAL, STUB_TELEKOM
}
