// Stand-in for the analytics service's event kinds (analytics can't be had here): the UpdateAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum UpdateAction
{
   UPDATE_POPUP, UPDATE_STORE
}
