package de.brilaro.core.text;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import std.Strings;

/**
 * Small text helpers.
 */
public final class UtilText {

	private UtilText() {
	}

	/**
	 * true for null and "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * true for null, "" and white space only.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * Splits at each separator; empty parts are kept.
	 */
	public static String[] split(String s, char separator) {
		return Strings.split(s, separator);
	}

	public static SimpleDateFormat createSimpleDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	public static InputStream asInputStream(String s, String encoding) throws UnsupportedEncodingException {
		return new ByteArrayInputStream(s.getBytes(encoding));
	}

	/**
	 * Writes the text to the file as UTF-8, replacing its content.
	 */
	public static void writeUTF(File f, String text) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
