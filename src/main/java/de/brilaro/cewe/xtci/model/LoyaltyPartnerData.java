package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The customer's membership in a loyalty programme: the programme (partner id) and the card
 * number. Without a type the customer takes part in none.
 */
@Root(name = "loyalty_partner_data")
public class LoyaltyPartnerData implements Serializable {

	@Attribute(name = "type")
	private String type;

	@Attribute(name = "number")
	private String number;

	public LoyaltyPartnerData() {
	}

	public LoyaltyPartnerData(String type, String number) {
		this.type = type;
		this.number = number;
	}

	public String getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}
}
