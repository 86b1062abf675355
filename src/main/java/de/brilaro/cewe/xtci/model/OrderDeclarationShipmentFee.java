package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The fee of the chosen shipment method.
 */
@Root(name = "shipment_method_fee")
public class OrderDeclarationShipmentFee implements Serializable {

	@Attribute(name = "id")
	private Integer id;

	@Attribute(name = "price")
	private Integer price;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderDeclarationShipmentFee)) {
			return false;
		}
		OrderDeclarationShipmentFee other = (OrderDeclarationShipmentFee) o;
		return Objects.equals(id, other.id)
				&& Objects.equals(price, other.price);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, price);
	}
}
