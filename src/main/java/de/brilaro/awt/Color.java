/*
 * Holds a colour as one packed ARGB int; equality, hash code and text all come from that int.
 */
package de.brilaro.awt;

import java.io.Serializable;

/** An opaque or translucent sRGB color. */
public class Color implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int argb;

	/** @param rgb 0xRRGGBB, opaque */
	public Color(int rgb) {
		// Alpha is forced to 0xFF, so 0x00123456 becomes 0xFF123456.
		this.argb = 0xFF000000 | rgb;
	}

	public Color(int r, int g, int b) {
		// Each channel keeps only its low 8 bits, so 256 becomes 0.
		this(((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
	}

	public int getRed() {
		return (argb >> 16) & 0xFF;
	}

	public int getGreen() {
		return (argb >> 8) & 0xFF;
	}

	public int getBlue() {
		return argb & 0xFF;
	}

	public int getAlpha() {
		return (argb >>> 24) & 0xFF;
	}

	public int getRGB() {
		return argb;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Color && ((Color) obj).argb == argb;
	}

	@Override
	public int hashCode() {
		return argb;
	}

	@Override
	public String toString() {
		// For example, Color[#ff123456].
		return String.format("Color[#%08x]", argb);
	}
}
