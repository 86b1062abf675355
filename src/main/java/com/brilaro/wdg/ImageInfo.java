package com.brilaro.wdg;

import de.brilaro.core.json.JSONObject;

import javax.annotation.Nullable;

import std.Optional;

/**
 * Anforderungen: Serialisieren, immutabel und leichtgewichtig.
 */
public class ImageInfo {
	/**
	 * size is the stored, unrotated pixel size. rotatedSize is derived from it and the
	 * orientation.
	 */
	private final Dimension size;
	private final ImageOrientation orientation;
	private final Dimension rotatedSize;
	private final MetaTags.IExifRead exifRead;

	/**
	 * Identifies the image info object as JSON object.
	 */
	public static final String JSON_FNAME = "imageInfo";

	public ImageInfo(Dimension size, ImageOrientation orientation, @Nullable MetaTags.IExifRead exif) {
		this.size = size;
		this.orientation = orientation;
		// The fields are assigned first, but the throw means no instance ever exists with a null
		// size or orientation.
		if (size == null || orientation == null) {
			throw new IllegalArgumentException();
		}

		// Width and height swap for 90° orientations: 4000x3000 with RightSideTop gives 3000x4000.
		rotatedSize = orientation.rotate(size);
		this.exifRead = exif;
	}

	public ImageInfo(Dimension size, ImageOrientation orientation) {
		this.size = size;
		this.orientation = orientation;
		if (size == null || orientation == null) {
			throw new IllegalArgumentException();
		}

		rotatedSize = orientation.rotate(size);
		this.exifRead = null;
	}

	/**
	 * Without orientation data the image counts as TopLeftSide, so both sizes are equal.
	 */
	public ImageInfo(Dimension size) {
		if (size == null) {
			throw new IllegalArgumentException();
		}

		this.size = size;
		rotatedSize = size;
		orientation = ImageOrientation.TopLeftSide;
		this.exifRead = null;
	}

	public ImageInfo(int w, int h) {
		this(new Dimension(w, h));
	}

	/**
	 * @deprecated use getUnrotatedSize()
	 * @return the unrotated image size
	 */
	@Deprecated
	public Dimension getSize() {
		return size;
	}

	public ImageOrientation getOrientation() {
		return orientation;
	}

	/**
	 * Returns the rotated size. This means this size must be used to create image bounds and nodes.
	 *
	 * @return returns the rotated size
	 */
	public Dimension getRotatedSize() {
		return rotatedSize;
	}

	/**
	 * Returns the actual image size which can be used to create output targets.
	 *
	 * @return the actual image size
	 */
	public Dimension getUnrotatedSize() {
		return size;
	}

	@Nullable
	public MetaTags.IExifRead getExif() {
		return exifRead;
	}

	/**
	 * Writes {"imageInfo":{"size":{"w","h"},"orientation":EXIF value}}, plus EXIF tags when
	 * present. rotatedSize is not stored; fromJson recomputes it.
	 */
	public void toJson(JSONObject object) {
		JSONObject json = new JSONObject();
		object.put(JSON_FNAME, json);
		JSONObject sizeJson = new JSONObject();
		sizeJson.put("w", size.getWidth());
		sizeJson.put("h", size.getHeight());
		json.put("size", sizeJson);
		json.put("orientation", orientation.getEXIFOrientationValue());
		if (exifRead != null) {
			MetaTags.TypedExif tags = new MetaTags.TypedExif(exifRead);
			tags.toJson(json);
		}
	}

	public static Optional<ImageInfo> fromJson(JSONObject object) {

		// A missing "imageInfo" entry returns none. An unknown orientation value falls back to
		// TopLeftSide.
		JSONObject json = object.optJSONObject(JSON_FNAME);
		if (json == null) {
			return Optional.none();
		}

		Dimension dims = new Dimension(json.getJSONObject("size").getInt("w"), json.getJSONObject("size").getInt("h"));
		ImageOrientation o = ImageOrientation.fromExif(json.getInt("orientation"));
		Optional<MetaTags.Exif> tags = MetaTags.TypedExif.fromJson(json);
		return Optional.some(new ImageInfo(dims, o, tags.isPresent()?tags.get():null));
	}

	@Override
	public String toString() {
		return "ImageInfo [size=" + size + ", orientation=" + orientation + ", rotatedSize=" + rotatedSize + "]";

	}

}
