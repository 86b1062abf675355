package de.brilaro.cewe.prints.model;

import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineInteger;
import de.brilaro.property.Property;

import std.ArrayFloat;
import std.datasource.abstractions.dao.Id;

/**
 * One print of a photo: the photo, the article (format), how many, the side ratio, the orientation
 * and the photo's crop matrix (none for the default crop).
 */
public interface Print {
	Property<String> id();

	Property<Id> resource();

	Property<String> articleId();

	@DefineInteger(value = 1, min = 1)
	Property<Integer> quantity();

	@DefineEnum("CLASSIC")
	Property<PrintAspectRatio> aspectRatio();

	Property<PrintOrientation> orientation();

	Property<ArrayFloat> matrix();
}
