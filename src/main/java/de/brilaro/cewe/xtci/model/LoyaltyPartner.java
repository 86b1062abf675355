package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * A loyalty programme partner the keyaccount supports, by its id.
 */
@Root(name = "loyalty_partner")
public class LoyaltyPartner implements Serializable {

	@Attribute(name = "id")
	private String id;

	public String getId() {
		return id;
	}
}
