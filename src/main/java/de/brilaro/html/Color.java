package de.brilaro.html;

/**
 * Colors as text.
 */
public final class Color {
	private Color() {
	}

	/**
	 * An RGB value (0xRRGGBB, higher bits ignored) as "#rrggbb".
	 */
	public static String convert(int rgb) {
		return String.format("#%06x", rgb & 0xffffff);
	}
}
