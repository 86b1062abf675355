package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

/**
 * Root element holding the list of location entries that a store search found.
 */
@Root(name = "locations")
public class StoreLocations implements Serializable {

	@ElementList(entry = "location")
	private List<StoreLocation> locations;

	public List<StoreLocation> getLocations() {
		return locations;
	}
}
