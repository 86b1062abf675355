package de.brilaro.core.lang;

/**
 * A value that feeds its content into a {@link HashCalculator}.
 */
public interface Hashable extends std.Hashable {
	void hash(HashCalculator hashCalculator);

	@Override
	default void hash(std.HashCalculator hashCalculator) {
		if (!(hashCalculator instanceof HashCalculator)) {
			throw new IllegalArgumentException("expected a " + HashCalculator.class.getName());
		}
		hash((HashCalculator) hashCalculator);
	}
}
