/*
 * Carries the account holder, IBAN and BIC of a "debit_info" element, each as the text of its own
 * child element. The class has no accessors, and two objects are equal when those three texts are
 * equal.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * The bank account a direct debit order is paid from.
 */
@Root(name = "debit_info")
public class DebitInfo implements Serializable {

	@Element(name = "account_holder")
	private InnerElementString accountHolder;

	@Element(name = "iban")
	private InnerElementString iban;

	@Element(name = "bic")
	private InnerElementString bic;

	/**
	 * Compares the inner string values rather than the wrapper objects, because InnerElementString
	 * defines no equals of its own. A missing wrapper counts as a null value, so a missing wrapper
	 * and a wrapper with null text compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DebitInfo)) {
			return false;
		}
		DebitInfo other = (DebitInfo) o;
		return Objects.equals((accountHolder == null ? null : accountHolder.getValue()), (other.accountHolder == null ? null : other.accountHolder.getValue()))
				&& Objects.equals((iban == null ? null : iban.getValue()), (other.iban == null ? null : other.iban.getValue()))
				&& Objects.equals((bic == null ? null : bic.getValue()), (other.bic == null ? null : other.bic.getValue()));
	}

	@Override
	public int hashCode() {
		// Hashes the same three unwrapped values, so equal objects get equal hashes.
		return Objects.hash((accountHolder == null ? null : accountHolder.getValue()), (iban == null ? null : iban.getValue()), (bic == null ? null : bic.getValue()));
	}
}
