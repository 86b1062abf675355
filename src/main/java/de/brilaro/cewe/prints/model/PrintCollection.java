package de.brilaro.cewe.prints.model;

import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.Copyable;
import de.brilaro.property.DefineCollection;
import de.brilaro.property.DefineObject;
import de.brilaro.property.Properties;
import de.brilaro.property.Property;
import de.brilaro.property.PropertyList;

import java.util.ArrayList;

/**
 * The document of a prints project: the prints, in order, and the last used settings. A copy (for
 * the undo history) is made through its JSON form.
 */
public interface PrintCollection extends Copyable<PrintCollection> {
	@DefineCollection(unmodifiable = false)
	PropertyList<Print> prints();

	@DefineObject(LastUsedSettings.New.class)
	Property<LastUsedSettings> lastUsedSettings();

	@Override
	default PrintCollection copy() {
		JSONObject json = Properties.write(PrintCollection.class, this, JSONObject.class).getOrThrow(err -> new IllegalStateException(err.toString()));
		PrintCollection copy = Properties.read(PrintCollection.class, json).getOrThrow(err -> new IllegalStateException(err.toString()));
		copy.prints().set(new ArrayList<>(copy.prints().get()));
		return copy;
	}
}
