/*
 * Holds ten parts of a postal address, each kept as an InnerElementString wrapper for a child
 * element, while the accessors use plain strings. Getters unwrap the values, setters wrap them,
 * and a null argument removes the wrapper. Equality, the hash code and the id all derive from the
 * unwrapped values, so two addresses with the same texts are interchangeable.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.Objects;

/**
 * A postal address of the customer as the XTCI server keeps it (billing or shipping). An unset
 * field reads as null.
 */
@Root(name = "address")
public class Address implements Serializable {

	@Element(name = "salutation", order = 0)
	private InnerElementString salutation;

	@Element(name = "first_name", order = 1)
	private InnerElementString firstname;

	@Element(name = "last_name", order = 2)
	private InnerElementString lastname;

	@Element(name = "street", order = 3)
	private InnerElementString street;

	@Element(name = "zip_code", order = 4)
	private InnerElementString zip;

	@Element(name = "city", order = 5)
	private InnerElementString city;

	@Element(name = "city_part", order = 6)
	private InnerElementString cityPart;

	@Element(name = "state_province", order = 7)
	private InnerElementString stateProvince;

	@Element(name = "country", order = 8)
	private InnerElementString country;

	@Element(name = "iso_country", order = 9)
	private InnerElementString isoCountry;

	public String getSalutation() {
		// A missing wrapper reads as null, so callers never see the wrapper type.
		return salutation != null ? salutation.getValue() : null;
	}

	public void setSalutation(String salutation) {
		// Passing null removes the element instead of storing a wrapper with no value.
		this.salutation = salutation != null ? new InnerElementString(salutation) : null;
	}

	public String getFirstname() {
		return firstname != null ? firstname.getValue() : null;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname != null ? new InnerElementString(firstname) : null;
	}

	public String getLastname() {
		return lastname != null ? lastname.getValue() : null;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname != null ? new InnerElementString(lastname) : null;
	}

	public String getStreet() {
		return street != null ? street.getValue() : null;
	}

	public void setStreet(String street) {
		this.street = street != null ? new InnerElementString(street) : null;
	}

	public String getZip() {
		return zip != null ? zip.getValue() : null;
	}

	public void setZip(String zip) {
		this.zip = zip != null ? new InnerElementString(zip) : null;
	}

	public String getCity() {
		return city != null ? city.getValue() : null;
	}

	public void setCity(String city) {
		this.city = city != null ? new InnerElementString(city) : null;
	}

	public String getCityPart() {
		return cityPart != null ? cityPart.getValue() : null;
	}

	public void setCityPart(String cityPart) {
		this.cityPart = cityPart != null ? new InnerElementString(cityPart) : null;
	}

	public String getStateProvince() {
		return stateProvince != null ? stateProvince.getValue() : null;
	}

	public void setStateProvince(String stateProvince) {
		this.stateProvince = stateProvince != null ? new InnerElementString(stateProvince) : null;
	}

	public String getCountry() {
		return country != null ? country.getValue() : null;
	}

	public void setCountry(String country) {
		this.country = country != null ? new InnerElementString(country) : null;
	}

	public String getIsoCountry() {
		return isoCountry != null ? isoCountry.getValue() : null;
	}

	public void setIsoCountry(String isoCountry) {
		this.isoCountry = isoCountry != null ? new InnerElementString(isoCountry) : null;
	}

	/**
	 * The id of the address: the server keeps one address per role and user, so the content
	 * identifies it.
	 */
	public long getId() {
		// The id is the content hash widened to long, so equal addresses share an id, and the id
		// follows the content and can change when a setter is called.
		return hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so null compares unequal without a separate check.
		if (!(o instanceof Address)) {
			return false;
		}
		Address a = (Address) o;
		// Compares the unwrapped strings rather than the wrapper objects, so the result does not
		// depend on InnerElementString having its own equals.
		return Objects.equals(getSalutation(), a.getSalutation()) 
				&& Objects.equals(getFirstname(), a.getFirstname()) 
				&& Objects.equals(getLastname(), a.getLastname()) 
				&& Objects.equals(getStreet(), a.getStreet()) 
				&& Objects.equals(getZip(), a.getZip()) 
				&& Objects.equals(getCity(), a.getCity()) 
				&& Objects.equals(getCityPart(), a.getCityPart()) 
				&& Objects.equals(getStateProvince(), a.getStateProvince()) 
				&& Objects.equals(getCountry(), a.getCountry()) 
				&& Objects.equals(getIsoCountry(), a.getIsoCountry());
	}

	@Override
	public int hashCode() {
		// Hashes the same ten values that equals compares, so equal addresses always have equal
		// hash codes and equal ids.
		return Objects.hash(getSalutation(), getFirstname(), getLastname(), getStreet(), getZip(), getCity(), getCityPart(), getStateProvince(), getCountry(), getIsoCountry());
	}
}
