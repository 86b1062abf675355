/*
 * Supported encoder types, each mapped to the MIME type used for codec lookup.
 */
package de.brilaro.wdg.android.video;

public enum Codec {
	AVC("video/avc");

	private final String mMimeType;

	Codec(String mime) {
		mMimeType = mime;
	}

	public String getMimeType() {
		return mMimeType;
	}
}
