package io;

import std.ByteArray;
import std.Panic;

public class Base16 {
	private Base16() {
		throw new Panic();
	}

	/**
	 * Encoding always emits lowercase digits.
	 */
	private final static char[] toDigit = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f'
	};

	/**
	 * Indexed by the char minus '0', covering '0' through 'f'. An entry of -1 marks a char in that
	 * range that is not a hex digit. Both letter cases decode.
	 */
	private final static int fromDigit[] = {
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9, // 0 - 9
			-1, -1, -1, -1, -1, -1, -1, // :;<=>?@
			10, 11, 12, 13, 14, 15, // A - F
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, // [\]^_`
			10, 11, 12, 13, 14, 15, // a - f
	};


	/**
	 * Decodes the text into a byte array. If the text is malformed, null is returned, otherwise the input buffer is sliced
	 * to the actual decoded area.
	 */
	public static byte[] decode(String text) {
		return decode(text, Integer.MAX_VALUE);
	}

	/**
	 * Decodes the text into a byte array. If the text is malformed, null is returned, otherwise the input buffer is sliced
	 * to the actual decoded area.
	 *
	 * @param maxBytes decoding stops once this many bytes have been written
	 */
	public static byte[] decode(String text, int maxBytes) {
		int l = text.length();

		// An odd length cannot form whole bytes, so for example "abc" returns null.
		if (l % 2 != 0) {
			return null;
		}

		byte[] decode = new byte[l / 2];
		int di = 0;
		for (int i = 0; i < l; i += 2) {
			int c0 = text.charAt(i);
			int c1 = text.charAt(i + 1);

			if (c0 < '0' || c0 > 'f') {
				return null;
			}

			int z0 = fromDigit[c0 - '0'];
			if (z0 < 0) {
				return null;
			}

			if (c1 < '0' || c1 > 'f') {
				return null;
			}

			int z1 = fromDigit[c1 - '0'];
			if (z1 < 0) {
				return null;
			}

			// Two chars make one byte, high nibble first: "3f" gives z0 = 3 and z1 = 15, so the
			// byte is 0x3F.
			decode[di++] = (byte) (((z0 & 0xF) << 4) | (z1 & 0xF));
			// The limit is checked only after a byte is written, so non-empty text always yields
			// at least one byte, even for a maxBytes of 0.
			if (di >= maxBytes) {
				break;
			}
		}

		// Trimmed when maxBytes stopped decoding early: 8 chars with maxBytes 2 give 2 bytes, and
		// the chars after the stop are not validated.
		if (di != decode.length) {
			byte[] tmp = new byte[di];
			System.arraycopy(decode, 0, tmp, 0, di);
			return tmp;
		}

		return decode;
	}

	/**
	 * Encodes the byte array into a text, each byte is represented by two chars (nibbles)
	 */
	public static String encode(byte[] buffer) {
		char tmp[] = new char[buffer.length * 2];
		int ti = 0;
		for (int i = 0; i < buffer.length; i++) {
			// The byte is sign-extended before the shift, so the mask keeps only the high nibble:
			// 0xAB gives 'a' then 'b'.
			tmp[ti++] = toDigit[(buffer[i] >>> 4) & 0xF];
			tmp[ti++] = toDigit[buffer[i] & 0xF];
		}

		return new String(tmp);
	}

	public static String encode(ByteArray byteArray) {
		char tmp[] = new char[(int) byteArray.size() * 2];
		int ti = 0;
		for (int i = 0; i < (int) byteArray.size(); i++) {
			byte v = byteArray.get(i);
			tmp[ti++] = toDigit[(v >>> 4) & 0xF];
			tmp[ti++] = toDigit[v & 0xF];
		}

		return new String(tmp);
	}

}
