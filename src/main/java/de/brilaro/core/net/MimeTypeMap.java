/*
 * Looks up file extensions for MIME types in a fixed table that is filled once in the constructor
 * and not changed afterwards, so the one shared instance only ever reads it.
 */
package de.brilaro.core.net;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps MIME types of media files to file extensions.
 */
public final class MimeTypeMap {
	private static final MimeTypeMap SINGLETON = new MimeTypeMap();

	private final Map<String, String> mExtensions = new HashMap<>();

	private MimeTypeMap() {
		String[][] pairs = {{"image/jpeg", "jpg"}, {"image/png", "png"}, {"image/gif", "gif"}, {"image/bmp", "bmp"},
				{"image/webp", "webp"}, {"image/heic", "heic"}, {"image/heif", "heif"}, {"image/tiff", "tiff"},
				{"video/mp4", "mp4"}, {"video/quicktime", "mov"}, {"video/3gpp", "3gp"}, {"video/x-msvideo", "avi"},
				{"application/pdf", "pdf"}, {"application/zip", "zip"}, {"application/json", "json"},
				{"application/xml", "xml"}, {"text/xml", "xml"}, {"text/plain", "txt"}};
		for (String[] p : pairs) {
			// A later pair would overwrite an earlier one with the same type; here each type
			// appears once, while "xml" serves two types.
			mExtensions.put(p[0], p[1]);
		}
	}

	public static MimeTypeMap getSingleton() {
		return SINGLETON;
	}

	/**
	 * The extension (without dot), or null for an unknown type.
	 */
	public String getExtensionFromMimeType(String mimeType) {
		// Keys are lower case without surrounding spaces, so "Image/JPEG " becomes "image/jpeg"
		// and gives "jpg"; parameters such as "; charset=utf-8" are not stripped, so such a type
		// gives null.
		return mimeType == null ? null : mExtensions.get(mimeType.toLowerCase(Locale.ROOT).trim());
	}
}
