/*
 * Models one store or print location as an XML location element, where each field is a small
 * wrapper around a string, int or double, plus a nested OnSitePrinter. It offers three copying
 * paths of different depth: the copy constructor makes fresh wrappers, set shares the wrappers of
 * the id and address fields, and clone combines set with shared coordinates. toJSON and fromJSON
 * convert to and from a flat JSON object, using null, -1 or -1.0 to mark an absent wrapper. equals
 * and hashCode compare every field except the on-site printer.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.core.json.JSONObject;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * 
 * Repräsentiert eine Filiale, bzw. Print-Location.
 * 
 */
@Root(name = "location")
public class StoreLocation implements Serializable {

	@Element
	private InnerElementString id;

	@Element(name = "loc_id")
	private InnerElementInt locId;
	
	@Element
	private InnerElementString name;

	@Element
	private InnerElementString street;

	@Element
	private InnerElementString zip;

	@Element
	private InnerElementString city;

	@Element(name = "iso_country")
	private InnerElementString isoCountry;

	@Element
	private InnerElementString phone;

	@Element
	private InnerElementString fax;

	@Element
	private InnerElementDouble latitude;

	@Element
	private InnerElementDouble longitude;

	/**
	 * Unlike most descriptive data, distance takes part in equals and hashCode. The same store
	 * with two different distance values therefore compares unequal.
	 */
	@Element
	private InnerElementDouble distance;

	@Element(name = "customer_id")
	private InnerElementInt customerId;

	@Element(name = "keyacc_id")
	private InnerElementInt keyaccId;

	/**
	 * No setter exists, and within this class only fromJSON assigns it. The copy constructor, set,
	 * clone, equals and hashCode all leave it out, while toJSON writes it as a nested object.
	 */
	@Element(name = "onsite_printer")
	private OnSitePrinter onSitePrinter;

	/**
	 * Leaves every field null. fromJSON and clone start from this state and fill the fields
	 * afterwards.
	 */
	public StoreLocation() {
	}

	/**
	 * Gives each non-null field a new wrapper holding the value read from store, so this copy
	 * shares no wrapper instance with store, and null fields stay null. onSitePrinter is not
	 * copied and stays null. store must not be null, since its fields are read directly.
	 */
	public StoreLocation(StoreLocation store) {
		if (store.id != null)
			this.id = new InnerElementString(store.id.getValue());
		if (store.locId != null)
			this.locId = new InnerElementInt(store.locId.getValue());		
		if (store.name != null)
			this.name = new InnerElementString(store.name.getValue());
		if (store.street != null)
			this.street = new InnerElementString(store.street.getValue());
		if (store.zip != null)
			this.zip = new InnerElementString(store.zip.getValue());
		if (store.city != null)
			this.city = new InnerElementString(store.city.getValue());
		if (store.isoCountry != null)
			this.isoCountry = new InnerElementString(store.isoCountry.getValue());
		if (store.phone != null)
			this.phone = new InnerElementString(store.phone.getValue());
		if (store.fax != null)
			this.fax = new InnerElementString(store.fax.getValue());
		if (store.latitude != null)
			this.latitude = new InnerElementDouble(store.latitude.getValue());
		if (store.longitude != null)
			this.longitude = new InnerElementDouble(store.longitude.getValue());
		if (store.distance != null)
			this.distance = new InnerElementDouble(store.distance.getValue());
		if (store.customerId != null) {
			this.customerId = new InnerElementInt(store.customerId.getValue());
		}

		if (store.keyaccId != null) {
			this.keyaccId = new InnerElementInt(store.keyaccId.getValue());
		}
	}

	public InnerElementInt getLocId() {
		return locId;
	}

	public void setLocId(InnerElementInt locId) {
		this.locId = locId;
	}

	public InnerElementString getId() {
		return id;
	}

	public void setId(InnerElementString id) {
		this.id = id;
	}

	public InnerElementString getName() {
		return name;
	}

	public void setName(InnerElementString name) {
		this.name = name;
	}

	public InnerElementString getStreet() {
		return street;
	}

	public void setStreet(InnerElementString street) {
		this.street = street;
	}

	public InnerElementString getZip() {
		return zip;
	}

	public void setZip(InnerElementString zip) {
		this.zip = zip;
	}

	public InnerElementString getCity() {
		return city;
	}

	public void setCity(InnerElementString city) {
		this.city = city;
	}

	public InnerElementString getPhone() {
		return phone;
	}

	public void setPhone(InnerElementString phone) {
		this.phone = phone;
	}

	public InnerElementString getFax() {
		return fax;
	}

	public void setFax(InnerElementString fax) {
		this.fax = fax;
	}

	public InnerElementString getIsoCountry() {
		return isoCountry;
	}

	public void setIsoCountry(InnerElementString isoCountry) {
		this.isoCountry = isoCountry;
	}

	/**
	 * This is built through set plus latitude, longitude and distance, so the result shares wrapper
	 * instances with this object. Its onSitePrinter stays null.
	 */
	@Override
	public StoreLocation clone() {
		StoreLocation location = new StoreLocation();
		location.set(this);
		// set leaves the three coordinate fields untouched, so they are copied here by reference.
		// Without these lines the clone would have null latitude, longitude and distance, and
		// would then not equal its source whenever the source had coordinates.
		location.latitude = this.latitude;
		location.longitude = this.longitude;
		location.distance = this.distance;
		return location;
	}

	public InnerElementDouble getLatitude() {
		return latitude;
	}

	public void setLatitude(InnerElementDouble latitude) {
		this.latitude = latitude;
	}

	public InnerElementDouble getLongitude() {
		return longitude;
	}

	public void setLongitude(InnerElementDouble longitude) {
		this.longitude = longitude;
	}

	public InnerElementDouble getDistance() {
		return distance;
	}

	public void setDistance(InnerElementDouble distance) {
		this.distance = distance;
	}

	/**
	 * Copies the references of eleven fields, skipping latitude, longitude, distance and
	 * onSitePrinter, which keep their current values on this object. Afterwards both objects hold
	 * the same wrapper instances for the copied fields. Calling it with this object itself changes
	 * nothing.
	 */
	public void set(StoreLocation location) {
		this.id = location.id;
		this.locId = location.locId;
		this.name = location.name;
		this.street = location.street;
		this.zip = location.zip;
		this.city = location.city;
		this.phone = location.phone;
		this.fax = location.fax;
		this.isoCountry = location.isoCountry;
		this.customerId = location.customerId;
		this.keyaccId = location.keyaccId;
	}

	/**
	 * Combines the fourteen fields that equals checks, in a fixed order with multiplier 31, with a
	 * null field adding 0. Each wrapper's own hashCode decides its contribution, so these fields
	 * must stay in step with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((city == null) ? 0 : city.hashCode());
		result = prime * result
				+ ((distance == null) ? 0 : distance.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result
				+ ((latitude == null) ? 0 : latitude.hashCode());
		result = prime * result + ((locId == null) ? 0 : locId.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((longitude == null) ? 0 : longitude.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((street == null) ? 0 : street.hashCode());
		result = prime * result + ((zip == null) ? 0 : zip.hashCode());
		result = prime * result
				+ ((isoCountry == null) ? 0 : isoCountry.hashCode());
		result = prime * result
				+ ((customerId == null) ? 0 : customerId.hashCode());
		result = prime * result + ((keyaccId == null) ? 0 : keyaccId.hashCode());
		return result;
	}

	/**
	 * Requires the exact runtime class, null fields only match null, and each comparison relies on
	 * the wrapper's own equals. Because coordinates and distance are compared, a fresh
	 * StoreLocation filled only by set(loc) differs from loc whenever loc has coordinates, since
	 * its own stay null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StoreLocation other = (StoreLocation) obj;
		if (city == null) {
			if (other.city != null)
				return false;
		} else if (!city.equals(other.city))
			return false;
		if (distance == null) {
			if (other.distance != null)
				return false;
		} else if (!distance.equals(other.distance))
			return false;
		if (fax == null) {
			if (other.fax != null)
				return false;
		} else if (!fax.equals(other.fax))
			return false;
		if (latitude == null) {
			if (other.latitude != null)
				return false;
		} else if (!latitude.equals(other.latitude))
			return false;
		if (locId == null) {
			if (other.locId != null)
				return false;
		} else if (!locId.equals(other.locId))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (longitude == null) {
			if (other.longitude != null)
				return false;
		} else if (!longitude.equals(other.longitude))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (phone == null) {
			if (other.phone != null)
				return false;
		} else if (!phone.equals(other.phone))
			return false;
		if (street == null) {
			if (other.street != null)
				return false;
		} else if (!street.equals(other.street))
			return false;
		if (zip == null) {
			if (other.zip != null)
				return false;
		} else if (!zip.equals(other.zip))
			return false;
		if (isoCountry == null) {
			if (other.isoCountry != null)
				return false;
		} else if (!isoCountry.equals(other.isoCountry))
			return false;
		if (customerId == null) {
			if (other.customerId != null)
				return false;
		} else if (!customerId.equals(other.customerId))
			return false;
		if (keyaccId == null) {
			if (other.keyaccId != null)
				return false;
		} else if (!keyaccId.equals(other.keyaccId))
			return false;
		return true;
	}

	public OnSitePrinter getOnSitePrinter() {
		return onSitePrinter;
	}

	public InnerElementInt getCustomerId() {
		return customerId;
	}	
	
	public InnerElementInt getKeyaccId() {
		return keyaccId;
	}
	
	/**
	 * Writes fifteen keys named like the XML elements. An absent string wrapper becomes null, an
	 * absent int wrapper -1 and an absent double wrapper -1.0, which are exactly the markers
	 * fromJSON checks for. The printer is nested through OnSitePrinter.toJSON.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		json.put("id", this.id != null ? id.getValue() : null);
		json.put("loc_id", this.locId != null ? locId.getValue() : -1);
		json.put("customer_id", this.customerId != null ? customerId.getValue() : -1);
		json.put("name", this.name != null ? name.getValue() : null);
		json.put("street", this.street != null ? street.getValue() : null);
		json.put("zip", this.zip != null ? zip.getValue() : null);
		json.put("city", this.city != null ? city.getValue() : null);
		json.put("iso_country", this.isoCountry != null ? isoCountry.getValue() : null);
		json.put("phone", this.phone != null ? phone.getValue() : null);
		json.put("fax", this.fax != null ? fax.getValue() : null);
		json.put("latitude", this.latitude != null ? latitude.getValue() : -1.0);
		json.put("longitude", this.longitude != null ? longitude.getValue() : -1.0);
		json.put("distance", this.distance != null ? distance.getValue() : -1.0);
		json.put("keyacc_id", this.keyaccId != null ? keyaccId.getValue() : -1);
		json.put("onsite_printer", this.onSitePrinter != null ? onSitePrinter.toJSON() : null);

		return json;
	}

	/**
	 * Reverses toJSON, and a null object gives null. An empty string leaves the string wrapper
	 * null, and -1 or -1.0 leaves a number wrapper null. Because these markers are reserved, a
	 * real loc_id of -1 reads back as getLocId() == null. The string reads call isEmpty directly,
	 * so the code relies on optString never returning null here.
	 */
	public static StoreLocation fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}

		StoreLocation location = new StoreLocation();

		String id = json.optString("id");
		location.id = id.isEmpty() ? null : new InnerElementString(id);

		int loc_id = json.optInt("loc_id");
		location.locId = loc_id == -1 ? null : new InnerElementInt(loc_id);

		int customerId = json.optInt("customer_id");
		location.customerId = customerId == -1 ? null : new InnerElementInt(customerId);

		String name = json.optString("name");
		location.name = name.isEmpty() ? null : new InnerElementString(name);

		String street = json.optString("street");
		location.street = street.isEmpty() ? null : new InnerElementString(street);

		String zip = json.optString("zip");
		location.zip = zip.isEmpty() ? null : new InnerElementString(zip);

		String city = json.optString("city");
		location.city = city.isEmpty() ? null : new InnerElementString(city);

		String isoCountry = json.optString("iso_country");
		location.isoCountry = isoCountry.isEmpty() ? null : new InnerElementString(isoCountry);

		String phone = json.optString("phone");
		location.phone = phone.isEmpty() ? null : new InnerElementString(phone);

		String fax = json.optString("fax");
		location.fax = fax.isEmpty() ? null : new InnerElementString(fax);

		double latitude = json.optDouble("latitude");
		// Compares against exactly -1.0, the value toJSON writes for absent coordinates. Any other
		// value, such as -1.5, is kept in a new wrapper.
		location.latitude = latitude == -1.0 ? null : new InnerElementDouble(latitude);

		double longitude = json.optDouble("longitude");
		location.longitude = longitude == -1.0 ? null : new InnerElementDouble(longitude);

		double distance = json.optDouble("distance");
		location.distance = distance == -1.0 ? null : new InnerElementDouble(distance);

		int keyaccId = json.optInt("keyacc_id");
		location.keyaccId = keyaccId == -1 ? null : new InnerElementInt(keyaccId);

		// Passes whatever optJSONObject yields, null included, to OnSitePrinter.fromJSON, so the
		// representation of a missing printer is decided there.
		location.onSitePrinter = OnSitePrinter.fromJSON(json.optJSONObject("onsite_printer"));

		return location;
	}
}
