// Stand-in for the analytics service's event kinds (analytics can't be had here): the EditorAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum EditorAction
{
   PHOTO_SWAP_LONGPRESS, RESET_VIEW, SNAP_OFF, SNAP_ON
}
