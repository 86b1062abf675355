// Stand-in for the analytics service's event kinds (analytics can't be had here): the IssueAction events the app reports.
package de.brilaro.cewe.applib.core.analytics.actions;

public enum IssueAction
{
   NETWORK_AMAZON, NETWORK_CMP, NETWORK_DROPBOX, NETWORK_FLIGHTMODE, NETWORK_NOINTERNET, NETWORK_NOISSUE, NETWORK_NONETWORK, NETWORK_PICASA, NETWORK_UNKNOWNSERVICE
}
