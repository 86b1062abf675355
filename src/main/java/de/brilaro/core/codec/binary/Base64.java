package de.brilaro.core.codec.binary;

import java.nio.charset.StandardCharsets;

/**
 * Base64 with the flags of android.util.Base64: {@link #NO_PADDING}, {@link #NO_WRAP} (else lines
 * of 76 characters), {@link #CRLF} line ends and the {@link #URL_SAFE} alphabet.
 */
public final class Base64 {
	public static final int DEFAULT = 0;
	public static final int NO_PADDING = 1;
	public static final int NO_WRAP = 2;
	public static final int CRLF = 4;
	public static final int URL_SAFE = 8;
	public static final int NO_CLOSE = 16;

	private Base64() {
	}

	public static String encodeToString(byte[] data, int flags) {
		java.util.Base64.Encoder enc = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		if ((flags & NO_PADDING) != 0) {
			enc = enc.withoutPadding();
		}
		String s = enc.encodeToString(data);
		if ((flags & NO_WRAP) != 0) {
			return s;
		}
		String eol = (flags & CRLF) != 0 ? "\r\n" : "\n";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 76) {
			sb.append(s, i, Math.min(s.length(), i + 76)).append(eol);
		}
		return sb.toString();
	}

	/**
	 * Line breaks and white space in the input are skipped; padding is optional.
	 */
	public static byte[] decode(String text, int flags) {
		String s = text.replaceAll("\\s", "");
		java.util.Base64.Decoder dec = (flags & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder();
		return dec.decode(s.getBytes(StandardCharsets.US_ASCII));
	}
}
