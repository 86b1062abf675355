/*
 * Maps a "location" element whose store id is the text of an "id" child, and compares locations by
 * that text.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The store location an order is delivered to or printed at.
 */
@Root(name = "location")
public class Location implements Serializable {

	@Element(name = "id")
	private InnerElementString id;

	public InnerElementString getId() {
		return id;
	}

	public void setId(InnerElementString id) {
		this.id = id;
	}

	/**
	 * Compares the unwrapped id strings, since InnerElementString has no equals. A missing id
	 * element equals one with null text.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Location)) {
			return false;
		}
		Location other = (Location) o;
		return Objects.equals((id == null ? null : id.getValue()), (other.id == null ? null : other.id.getValue()));
	}

	@Override
	public int hashCode() {
		return Objects.hash((id == null ? null : id.getValue()));
	}
}
