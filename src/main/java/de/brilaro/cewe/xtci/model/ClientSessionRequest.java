package de.brilaro.cewe.xtci.model;

/**
 * A client request made within a session of the XTCI server.
 */
public abstract class ClientSessionRequest extends ClientRequest {

	protected ClientSessionRequest() {
	}

	protected ClientSessionRequest(ClientSessionRequest other) {
		super(other);
	}
}
