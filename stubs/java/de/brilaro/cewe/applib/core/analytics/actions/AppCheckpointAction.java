// Stand-in for the analytics service's event kinds (analytics can't be had here): the AppCheckpointAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum AppCheckpointAction
{
   VISITED_STARTSCREEN_PAGE
}
