/*
 * Maps the payment element of a finished order, whose only child is a url element wrapped as an
 * inner string; equality and hashing go by the wrapped string.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The payment of a finished order: for a form-based payment the provider's form to open.
 */
@Root(name = "payment")
public class OrderFinishResponsePayment implements Serializable {

	@Element(name = "url")
	private InnerElementString url;

	public InnerElementString getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OrderFinishResponsePayment)) {
			return false;
		}
		OrderFinishResponsePayment other = (OrderFinishResponsePayment) o;
		// Both sides are unwrapped first, so a missing url equals another missing url.
		return Objects.equals((url == null ? null : url.getValue()), (other.url == null ? null : other.url.getValue()));
	}

	@Override
	public int hashCode() {
		return Objects.hash((url == null ? null : url.getValue()));
	}
}
