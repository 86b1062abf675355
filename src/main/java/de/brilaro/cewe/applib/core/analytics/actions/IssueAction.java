package de.brilaro.cewe.applib.core.analytics.actions;

/**
 * Problems the user ran into; NETWORK_NOISSUE reports that a network check found none.
 */
public enum IssueAction {
    NETWORK_FLIGHTMODE, NETWORK_NONETWORK, NETWORK_NOINTERNET, NETWORK_UNKNOWNSERVICE, NETWORK_PICASA, NETWORK_DROPBOX, NETWORK_AMAZON, NETWORK_CMP, NETWORK_NOISSUE
}
