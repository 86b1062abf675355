/*
 * Wraps a MetaTags.TypedExif as an immutable data-transfer object. When the class initializes, it
 * registers a JSON serializer that reads and writes the value under the "exif" field. setValue
 * returns a new wrapper and leaves this one unchanged. Calling the empty init() forces class
 * loading, so the serializer is registered before it is first needed.
 */
package com.brilaro.wdg.ds;

import com.brilaro.wdg.MetaTags;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.Optional;
import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public class DTTypedExif extends ImmutableDataTransfer<MetaTags.TypedExif> {
	static {
		DTOFactory.DTOJSONSerializer<DTTypedExif> s = new DTOFactory.DTOJSONSerializer<DTTypedExif>() {
			@Override
			public Function getFactory() {
				return o -> new DTTypedExif((MetaTags.TypedExif) o);
			}

			@Override
			public Class<DTTypedExif> getType() {
				return DTTypedExif.class;
			}

			@Override
			public DTTypedExif read(JSONObject object) {
				JSONObject json = object.optJSONObject("exif");
				if (json == null) {
					return null;
				}
				// Read returns null when the field is absent or parsing gives an empty Optional;
				// otherwise the parsed Exif is wrapped in a new TypedExif.
				Optional<MetaTags.Exif> exif = MetaTags.TypedExif.fromJson(json);
				if (exif.isPresent()) {
					return new DTTypedExif(new MetaTags.TypedExif(exif.get()));
				}
				return null;
			}

			@Override
			public void write(DTTypedExif exif, JSONObject object) {
				JSONObject json = new JSONObject();
				exif.getValue().toJson(json);
				object.put("exif", json);
			}

			@Override
			public String getFieldName() {
				return "exif";
			}
		};
		DTOFactory.getFactory().registerSerializer(s);
	}

	public DTTypedExif(MetaTags.TypedExif value) {
		super(value);
	}

	@Override
	public DTTypedExif setValue(MetaTags.TypedExif value) {
		return new DTTypedExif(value);
	}

	public static void init() {

	}
}
