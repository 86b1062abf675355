/*
 * Carries the success and failure URLs of a "form_based_payment_info" element, each as the text of
 * a child element. It has no accessors, so here it serves only as a value compared by those two
 * texts.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where the payment provider's form returns to after a form-based payment.
 */
@Root(name = "form_based_payment_info")
public class FormBasedPaymentInfo implements Serializable {

	@Element(name = "success_url")
	private InnerElementString successUrl;

	@Element(name = "failure_url")
	private InnerElementString failureUrl;

	/**
	 * Unwraps both InnerElementString fields before comparing, since the wrapper has no equals of
	 * its own. A missing wrapper equals one that holds null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FormBasedPaymentInfo)) {
			return false;
		}
		FormBasedPaymentInfo other = (FormBasedPaymentInfo) o;
		return Objects.equals((successUrl == null ? null : successUrl.getValue()), (other.successUrl == null ? null : other.successUrl.getValue()))
				&& Objects.equals((failureUrl == null ? null : failureUrl.getValue()), (other.failureUrl == null ? null : other.failureUrl.getValue()));
	}

	/**
	 * Hashes the same two unwrapped values so that equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash((successUrl == null ? null : successUrl.getValue()), (failureUrl == null ? null : failureUrl.getValue()));
	}
}
