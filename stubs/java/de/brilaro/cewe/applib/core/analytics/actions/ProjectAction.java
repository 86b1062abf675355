// Stand-in for the analytics service's event kinds (analytics can't be had here): the ProjectAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum ProjectAction
{
   DOWNLOAD, REORDER, UPDATE_DOWN, UPDATE_UP, UPLOAD
}
