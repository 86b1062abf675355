/*
 * Describes one shipping option in the shape of a shipment_method XML element, with each scalar
 * mapped to a named attribute and the nested ShipmentMethodExcluded entries read from excluded
 * child elements. It carries no logic beyond accessors, and ShipmentMethods groups instances into
 * a list. Equality and hashing cover all nine fields, so two instances built from identical markup
 * compare equal. They can serve as set or map keys as long as nobody changes them afterwards.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "shipment_method")
public class ShipmentMethod implements Serializable {

	@Attribute
	private String id;

	@Attribute(name = "name")
	private String name;

	@Attribute(name = "pickup_points_available")
	private Integer pickupPointsAvailable;

	@Attribute(name = "additional_field_required")
	private Integer additionalFieldRequired;

	@Attribute(name = "additional_field_key")
	private String additionalFieldKey;

	@Attribute(name = "additional_field_pattern")
	private String additionalFieldPattern;

	@Attribute(name = "additional_field_key_name")
	private String additionalFieldKeyName;

	@Attribute(name = "registration_url")
	private String registrationUrl;

	/**
	 * Stays null until it is set or filled by the serializer. equals and hashCode treat a null
	 * list differently from an empty one, so the two never compare equal.
	 */
	@ElementList(entry = "excluded")
	private List<ShipmentMethodExcluded> excludeds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getPickupPointsAvailable() {
		return pickupPointsAvailable;
	}

	public void setPickupPointsAvailable(Integer pickupPointsAvailable) {
		this.pickupPointsAvailable = pickupPointsAvailable;
	}

	/**
	 * Unboxes the stored Integer, so the field must be set before this is called; a null field
	 * makes the unboxing throw NullPointerException.
	 */
	public int getAdditionalFieldRequired() {
		return additionalFieldRequired;
	}

	public void setAdditionalFieldRequired(int additionalFieldRequired) {
		this.additionalFieldRequired = additionalFieldRequired;
	}

	/**
	 * This overload keeps null possible. A call with a literal such as 1 picks the int overload
	 * instead, which autoboxes the value.
	 */
	public void setAdditionalFieldRequired(Integer additionalFieldRequired) {
		this.additionalFieldRequired = additionalFieldRequired;
	}

	public String getAdditionalFieldKey() {
		return additionalFieldKey;
	}

	public void setAdditionalFieldKey(String additionalFieldKey) {
		this.additionalFieldKey = additionalFieldKey;
	}

	public String getAdditionalFieldPattern() {
		return additionalFieldPattern;
	}

	public void setAdditionalFieldPattern(String additionalFieldPattern) {
		this.additionalFieldPattern = additionalFieldPattern;
	}

	public String getAdditionalFieldKeyName() {
		return additionalFieldKeyName;
	}

	public void setAdditionalFieldKeyName(String additionalFieldKeyName) {
		this.additionalFieldKeyName = additionalFieldKeyName;
	}

	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	public List<ShipmentMethodExcluded> getExcludeds() {
		return excludeds;
	}

	public void setExcludeds(List<ShipmentMethodExcluded> excludeds) {
		this.excludeds = excludeds;
	}

	/**
	 * Folds the nine fields in a fixed order with multiplier 31, with a null field adding 0. Order
	 * matters: name "a" with id null gives 31*1+97 = 128 before the next step, while name null
	 * with id "a" gives 31*31+97 = 1058. Products wrap silently in int arithmetic. Any field added
	 * here must also be added to equals, and the reverse.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime
				* result
				+ ((pickupPointsAvailable == null) ? 0
						: pickupPointsAvailable.hashCode());
		result = prime
				* result
				+ ((additionalFieldRequired == null) ? 0
						: additionalFieldRequired.hashCode());
		result = prime
				* result
				+ ((additionalFieldKey == null) ? 0 : additionalFieldKey
						.hashCode());
		result = prime
				* result
				+ ((additionalFieldPattern == null) ? 0
						: additionalFieldPattern.hashCode());
		result = prime
				* result
				+ ((additionalFieldKeyName == null) ? 0
						: additionalFieldKeyName.hashCode());
		result = prime
				* result
				+ ((registrationUrl == null) ? 0 : registrationUrl.hashCode());
		result = prime * result + ((excludeds == null) ? 0 : excludeds.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a ShipmentMethod.
	 * Two null fields count as equal. excludeds is compared element by element in order through
	 * List.equals, which relies on the equals of ShipmentMethodExcluded.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ShipmentMethod other = (ShipmentMethod) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (pickupPointsAvailable == null) {
			if (other.pickupPointsAvailable != null)
				return false;
		} else if (!pickupPointsAvailable.equals(other.pickupPointsAvailable))
			return false;
		if (additionalFieldRequired == null) {
			if (other.additionalFieldRequired != null)
				return false;
		} else if (!additionalFieldRequired.equals(other.additionalFieldRequired))
			return false;
		if (additionalFieldKey == null) {
			if (other.additionalFieldKey != null)
				return false;
		} else if (!additionalFieldKey.equals(other.additionalFieldKey))
			return false;
		if (additionalFieldPattern == null) {
			if (other.additionalFieldPattern != null)
				return false;
		} else if (!additionalFieldPattern.equals(other.additionalFieldPattern))
			return false;
		if (additionalFieldKeyName == null) {
			if (other.additionalFieldKeyName != null)
				return false;
		} else if (!additionalFieldKeyName.equals(other.additionalFieldKeyName))
			return false;
		if (registrationUrl == null) {
			if (other.registrationUrl != null)
				return false;
		} else if (!registrationUrl.equals(other.registrationUrl))
			return false;
		if (excludeds == null) {
			if (other.excludeds != null)
				return false;
		} else if (!excludeds.equals(other.excludeds))
			return false;
		return true;
	}
}
