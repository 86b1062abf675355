// Stand-in for the analytics service's event kinds (analytics can't be had here): the StoryboardAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum StoryboardAction
{
   GOTO_PREVIEW, GOTO_TAP, PAGE_DELETE, PAGE_MOVE, PHOTO_MOVE
}
