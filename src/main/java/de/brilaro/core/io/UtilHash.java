package de.brilaro.core.io;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes of text.
 */
public final class UtilHash {
	private UtilHash() {
	}

	/**
	 * The MD5 of the UTF-8 text, as 32 lower case hex digits.
	 */
	public static String getMD5(String text) {
		try {
			StringBuilder sb = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
