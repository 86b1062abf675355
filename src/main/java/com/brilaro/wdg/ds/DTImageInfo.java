/*
 * Wraps an ImageInfo as an immutable data-transfer object. Its static initializer registers a JSON
 * serializer that stores the value under the "imageInfo" field. setValue returns a new wrapper and
 * leaves this one unchanged. The empty init() exists so that calling it loads the class and runs
 * the registration.
 */
package com.brilaro.wdg.ds;

import com.brilaro.wdg.ImageInfo;

import de.brilaro.core.json.JSONObject;

import std.Function;
import std.datasource.DTOFactory;
import std.datasource.abstractions.dao.ImmutableDataTransfer;

public class DTImageInfo extends ImmutableDataTransfer<ImageInfo> {
	static {
		DTOFactory.getFactory().registerSerializer(new DTOFactory.DTOJSONSerializer<DTImageInfo>() {
			@Override
			public Function getFactory() {
				return o -> new DTImageInfo((ImageInfo) o);
			}

			@Override
			public Class<DTImageInfo> getType() {
				return DTImageInfo.class;
			}

			@Override
			public DTImageInfo read(JSONObject object) {
				// A missing "imageInfo" object reads as null, while an unparsable one yields a
				// wrapper around null through getOrNull.
				JSONObject json = object.optJSONObject("imageInfo");
				if (json == null) {
					return null;
				}
				return new DTImageInfo(ImageInfo.fromJson(json).getOrNull());
			}

			@Override
			public void write(DTImageInfo info, JSONObject object) {
				JSONObject json = new JSONObject();
				info.getValue().toJson(json);
				object.put("imageInfo", json);
			}

			@Override
			public String getFieldName() {
				return "imageInfo";
			}
		});
	}

	public DTImageInfo(ImageInfo value) {
		super(value);
	}

	@Override
	public DTImageInfo setValue(ImageInfo value) {
		return new DTImageInfo(value);
	}

	public static void init() {

	}
}
