/*
 * Maps the shipment_method element, which carries the chosen method's id as an attribute; value
 * equality rests on that id alone.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The chosen shipment method.
 */
@Root(name = "shipment_method")
public class OrderDeclarationShipmentMethod implements Serializable {

	@Attribute(name = "id")
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderDeclarationShipmentMethod)) {
			return false;
		}
		OrderDeclarationShipmentMethod other = (OrderDeclarationShipmentMethod) o;
		// Two instances with null ids are equal, and hashCode agrees because it hashes the same
		// field.
		return Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}
}
