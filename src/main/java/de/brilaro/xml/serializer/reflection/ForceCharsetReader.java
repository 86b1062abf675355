package de.brilaro.xml.serializer.reflection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.ccil.cowan.tagsoup.AutoDetector;

/**
 * Makes tagsoup read its input in a given charset instead of guessing it (UTF-8 if none is set).
 */
public class ForceCharsetReader implements AutoDetector {
	private String mCharset = "UTF-8";

	public void setCharSet(String charset) {
		if (charset != null) {
			mCharset = charset;
		}
	}

	@Override
	public Reader autoDetectingReader(InputStream in) {
		try {
			return new InputStreamReader(in, mCharset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unknown charset " + mCharset, e);
		}
	}
}
