package de.torviria.xsvg.font;

import de.brilaro.awt.Color;

/** Reads SVG fill values. */
public final class Fill {
	private Fill() {
	}

	/**
	 * @param value "#rrggbb" or "#rgb"
	 * @throws NumberFormatException for any other value
	 */
	public static Color colorFromString(String value) {
		String hex = value == null ? "" : value.trim();
		if (!hex.startsWith("#")) {
			throw new NumberFormatException("not a color: " + value);
		}
		hex = hex.substring(1);
		if (hex.length() == 3) {
			hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1))
				.append(hex.charAt(2)).append(hex.charAt(2)).toString();
		}
		if (hex.length() != 6) {
			throw new NumberFormatException("not a color: " + value);
		}
		return new Color(Integer.parseInt(hex, 16));
	}
}
