/*
 * Wraps the list of ShipmentMethod entries found under a shipment_methods root, one per
 * shipment_method child. Equality and hashing delegate to that list, so two wrappers are equal
 * only when they hold equal methods in the same order.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "shipment_methods")
public class ShipmentMethods implements Serializable {

	@ElementList(entry = "shipment_method")
	private List<ShipmentMethod> methods;

	public List<ShipmentMethod> getMethods() {
		return methods;
	}

	public void setMethods(List<ShipmentMethod> methods) {
		this.methods = methods;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With methods null the result is 31*1+0 = 31. An empty list contributes List.hashCode of
		// 1 instead, giving 32.
		result = prime * result + ((methods == null) ? 0 : methods.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ShipmentMethods other = (ShipmentMethods) obj;
		if (methods == null) {
			if (other.methods != null)
				return false;
		} else if (!methods.equals(other.methods))
			return false;
		return true;
	}
}
