/*
 * Holds text that java.net.URI parses as an absolute URI with a host. The private constructor
 * means parse is the only way to build one. The text is kept unchanged and serves as the
 * CharSequence content, the equality key and the toString value.
 */
package de.brilaro.httpclient;

import java.net.URI;
import java.net.URISyntaxException;

import std.Result;

/**
 * An absolute URL whose syntax has been checked.
 */
public final class URL implements CharSequence {
	private final String mText;

	private URL(String text) {
		mText = text;
	}

	/**
	 * @return the URL, or the reason why the text is no absolute URL
	 */
	public static Result<URL, String> parse(String text) {
		if (text == null) {
			return Result.err("no url");
		}
		try {
			URI uri = new URI(text);
			// For example "mailto:a@b" is absolute but has no host, and "/path" is not absolute;
			// both are rejected.
			if (!uri.isAbsolute() || uri.getHost() == null) {
				return Result.err("not an absolute url: " + text);
			}
			return Result.ok(new URL(text));
		} catch (URISyntaxException e) {
			return Result.err(e.getMessage());
		}
	}

	public java.net.URL toJavaURL() {
		try {
			return new java.net.URL(mText);
		} catch (java.net.MalformedURLException e) {
			// URI and java.net.URL accept different texts, so a scheme that URL has no handler for
			// fails only here, as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int length() {
		return mText.length();
	}

	@Override
	public char charAt(int index) {
		return mText.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return mText.subSequence(start, end);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof URL && ((URL) o).mText.equals(mText);
	}

	@Override
	public int hashCode() {
		return mText.hashCode();
	}

	@Override
	public String toString() {
		return mText;
	}
}
