package de.brilaro.core.lang;

/**
 * A SHA-1 {@link std.HashCalculator} that also gives its hash as hex text.
 */
public class HashCalculator extends std.HashCalculator {

	public HashCalculator() {
		super("SHA-1");
	}

	public String getHash() {
		StringBuilder sb = new StringBuilder();
		for (byte b : getHashBytes()) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
