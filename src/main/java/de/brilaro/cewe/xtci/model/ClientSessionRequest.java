package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

/**
 * A client request made within a session of the XTCI server.
 */
public abstract class ClientSessionRequest extends ClientRequest {

	@Element(name = "session_id", order = 1)
	private InnerElementString sessionId;

	protected ClientSessionRequest() {
	}

	protected ClientSessionRequest(ClientSessionRequest other) {
		super(other);
		this.sessionId = other.sessionId;
	}

	public InnerElementString getSessionId() {
		return sessionId;
	}

	public void setSessionId(InnerElementString sessionId) {
		this.sessionId = sessionId;
	}
}
