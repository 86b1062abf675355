package de.brilaro.core.crypt;

import de.brilaro.core.codec.binary.Base64;

import java.io.UnsupportedEncodingException;

public class Xor {
	public static String encrypt(String str, String scy) {
		try {
			return Base64.encodeToString(xor(str.getBytes("UTF-8"), scy.getBytes("UTF-8")),
					26);
		} catch (UnsupportedEncodingException e) {
			// broken java install
			throw new RuntimeException(e);
		}
	}

	public static String decrypt(String enc, String scy) {
		try {
			byte[] res = Xor.xor(Base64.decode(enc, 26), scy
					.getBytes("UTF-8"));
			return new String(res, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// broken java install
			throw new RuntimeException(e);
		}
	}

	/**
	 * Encrypt the given data.
	 *
	 * @param data input serialized data.
	 * @param security the key, repeated over the data
	 * @return Key based encrypted data.
	 */
	public static byte[] xor(byte[] data, byte[] security) {
		byte[] result = new byte[data.length];
		if (security.length == 0) {
			throw new IllegalArgumentException("empty security key");
		}
		int xorIndex = 0;
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ security[xorIndex]);
			xorIndex++;
			if (xorIndex >= security.length) {
				xorIndex = 0;
			}
		}
		return result;
	}

}
