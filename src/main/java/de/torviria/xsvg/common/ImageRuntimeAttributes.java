package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.SVGImage;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of an image that a document rebuild does not keep: the image type and the chosen
 * image file. Stored by content id and put back after a rebuild or copy.
 */
public class ImageRuntimeAttributes {

	public static Map<String, ImageRuntimeAttributes> storeImageRuntimeAttributes(CeWeSVGDocument document) {
		return storeFilteredImageRuntimeAttributes(document, "");
	}

	/** Stores the attributes of the images whose content id starts with the prefix. */
	public static Map<String, ImageRuntimeAttributes> storeFilteredImageRuntimeAttributes(CeWeSVGDocument document, String prefix) {
		Map<String, ImageRuntimeAttributes> result = new HashMap<String, ImageRuntimeAttributes>();
		for (SVGImage image : document.getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
			if (image.getContentId().startsWith(prefix)) {
				result.put(image.getContentId(), new ImageRuntimeAttributes(image.getImageType(), image.getImageFile()));
			}
		}
		return result;
	}

	/**
	 * @param add true puts the prefix in front of every key; false removes it from the keys that
	 *            start with it
	 */
	public static Map<String, ImageRuntimeAttributes> patchKeys(Map<String, ImageRuntimeAttributes> attributes, String prefix, boolean add) {
		Map<String, ImageRuntimeAttributes> result = new HashMap<String, ImageRuntimeAttributes>(attributes.size());
		for (Map.Entry<String, ImageRuntimeAttributes> entry : attributes.entrySet()) {
			String key = entry.getKey();
			if (add) {
				key = prefix + key;
			} else if (key.startsWith(prefix)) {
				key = key.substring(prefix.length());
			}
			result.put(key, entry.getValue());
		}
		return result;
	}

	/**
	 * Puts the stored attributes back into the images of the same content id.
	 *
	 * @param withImageFile true restores the chosen image file too, false the image type only
	 */
	public static void restoreImageRuntimeAtrributes(Map<String, ImageRuntimeAttributes> attributes, CeWeSVGDocument document, boolean withImageFile) {
		for (SVGImage image : document.getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
			ImageRuntimeAttributes stored = attributes.get(image.getContentId());
			if (stored == null) {
				continue;
			}
			image.setImageType(stored.imageType);
			if (withImageFile && stored.imageFile != null && !stored.imageFile.equals(image.getImageFile())) {
				image.setImage(stored.imageFile);
			}
		}
	}

	private final SVGImage.ImageType imageType;
	private final File imageFile;

	private ImageRuntimeAttributes(SVGImage.ImageType imageType, File imageFile) {
		this.imageType = imageType;
		this.imageFile = imageFile;
	}
}
