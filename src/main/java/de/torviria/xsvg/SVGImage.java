package de.torviria.xsvg;

import java.io.File;

/** An image element of a document. */
public interface SVGImage {

	enum ImageType {
		/** the user may put an own image here */
		CUSTOMIZABLE,
		/** the image is part of the design */
		FIXED;

		/** Case-insensitive; CUSTOMIZABLE for null or an unknown name. */
		public static ImageType fromString(String name) {
			for (ImageType type : values()) {
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return CUSTOMIZABLE;
		}
	}

	String getContentId();

	File getImageFile();

	void setImage(File file);

	ImageType getImageType();

	void setImageType(ImageType type);

	/** @return true while the image is the one the template brought */
	boolean hasDefaultContent();

	/** @return the rotation of the image content in degrees */
	float getRotation();

	CeWeSVGImageLayer getParent();
}
