package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;
/**
 * The base of the requests a client sends to the XTCI server: the keyaccount it orders for.
 */
public abstract class ClientRequest implements Serializable {

	@Element(name = "keyacc_id", order = 0)
	private InnerElementInt keyaccId;

	protected ClientRequest() {
	}

	protected ClientRequest(ClientRequest other) {
		this.keyaccId = other.keyaccId;
	}

	public InnerElementInt getKeyaccId() {
		return keyaccId;
	}

	public void setKeyaccId(InnerElementInt keyaccId) {
		this.keyaccId = keyaccId;
	}
}
