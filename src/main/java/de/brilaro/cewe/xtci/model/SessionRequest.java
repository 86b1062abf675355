/*
 * Extends ClientRequest with four elements for a session_request: server protocol, ticket id, push
 * token and session statistics, numbered 8 to 11 by their @Element order. Apart from plain
 * storage, the only logic is setParentId, which forwards to the ticket id when one is set.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

@Root(name = "session_request")
public class SessionRequest extends ClientRequest {

    @Element(order = 8, name = "server_protocol")
    private InnerElementString serverProtocol;

    @Element(order = 9, name = "ticket_id")
    private TicketId ticketId;

    @Element(order = 10, name = "push_token")
    private InnerElementString pushToken;

    @Element(order = 11, name = "statistics")
    private SessionStatistics statistics;

    public InnerElementString getServerProtocol() {
        return serverProtocol;
    }

    public void setServerProtocol(InnerElementString serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public SessionStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(SessionStatistics statistics) {
        this.statistics = statistics;
    }

    /**
     * Returns the TicketId through its InnerElementString supertype, so a caller needs a cast to
     * reach members specific to TicketId.
     */
    public InnerElementString getTicketId() {
        return ticketId;
    }

    public void setTicketId(TicketId ticketId) {
        this.ticketId = ticketId;
    }

    public InnerElementString getPushToken() {
        return pushToken;
    }

    public void setPushToken(InnerElementString pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * Does nothing while no ticket id is set, so it only takes effect after setTicketId. A later
     * setTicketId installs a new object that this call never touched.
     */
    public void setParentId(boolean val) {
        if (ticketId != null) {
            ticketId.setParentId(val);
        }
    }
}
