// Stand-in for the analytics service's event kinds (analytics can't be had here): the MiscAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum MiscAction
{
   RETAILER_CHANGE
}
