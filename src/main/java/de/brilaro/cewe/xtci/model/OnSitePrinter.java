package de.brilaro.cewe.xtci.model;

import de.brilaro.core.json.JSONObject;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The printer of a store location that prints orders on site, as the XTCI server describes it.
 */
@Root(name = "onsite_printer")
public class OnSitePrinter implements Serializable {

	@Element
	private InnerElementString id;

	@Element
	private InnerElementString name;

	/**
	 * Absent fields are written as empty strings, as StoreLocation does.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", this.id != null ? id.getValue() : "");
		json.put("name", this.name != null ? name.getValue() : "");
		return json;
	}

	/**
	 * Returns null for a null object; an empty string yields a null field.
	 */
	public static OnSitePrinter fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}
		OnSitePrinter printer = new OnSitePrinter();
		String id = json.optString("id");
		printer.id = id.isEmpty() ? null : new InnerElementString(id);
		String name = json.optString("name");
		printer.name = name.isEmpty() ? null : new InnerElementString(name);
		return printer;
	}
}
