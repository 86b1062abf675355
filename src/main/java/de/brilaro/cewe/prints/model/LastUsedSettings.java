package de.brilaro.cewe.prints.model;

import de.brilaro.property.DefineEnum;
import de.brilaro.property.DefineInteger;
import de.brilaro.property.Factory;
import de.brilaro.property.Properties;
import de.brilaro.property.Property;

import std.datasource.abstractions.dao.Id;

/**
 * What the user chose last in a prints project: the settings for new prints and where the photo
 * picker was.
 */
public interface LastUsedSettings {
	Property<String> defaultArticleId();

	@DefineEnum("CLASSIC")
	Property<PrintAspectRatio> defaultAspectRatio();

	@DefineInteger(value = 1, min = 1)
	Property<Integer> defaultQuantity();

	Property<String> filePickerSourceId();

	Property<Id> filePickerDirectory();

	Property<Id> filePickerOffset();

	/**
	 * Makes new settings with their defaults.
	 */
	class New implements Factory {
		@Override
		public Object createObject() {
			return Properties.create(LastUsedSettings.class);
		}
	}
}
