package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The family of orders an order declaration belongs to (orders of one cart).
 */
@Root(name = "family")
public class OrderDeclarationFamily implements Serializable {

	@Attribute(name = "id")
	private String id;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderDeclarationFamily)) {
			return false;
		}
		OrderDeclarationFamily other = (OrderDeclarationFamily) o;
		return Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}
}
