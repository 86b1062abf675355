/*
 * Keeps a text's CSS declarations in an insertion-ordered map. The constructor seeds family and
 * size, setAttributes parses a declaration list into the map and raises the modified flag, and
 * getStyleString serializes it back. The getters interpret single properties with CSS-like
 * fallbacks. Nothing here removes an entry, so family and size are never null.
 */
package de.torviria.xsvg.font;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The CSS style of a text ("font-family:Arial;font-size:12pt;..."). A new style has the default
 * font and size; properties set later overwrite earlier ones; unknown properties are kept and
 * written back.
 */
public class TextStyle implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum TextAnchor {
		START, MIDDLE, END
	}

	/** A property value as written in the style. */
	public static class StyleValue implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String value;

		StyleValue(String value) {
			this.value = value;
		}

		public String getValueString() {
			return value;
		}
	}

	/** A font size with its unit (px, pt, mm or none for px). */
	public class FontSize extends StyleValue {
		private static final long serialVersionUID = 1L;

		FontSize(String value) {
			super(value);
		}

		/** @return the size in pixels of the document's resolution */
		public float getPxSize() {
			// Uses the enclosing style's resolution. At 300, "12pt" is 12 * 300 / 72 = 50 px; at
			// 254, "10mm" is 100 px. A bare number counts as px, and any other unit, such as "em",
			// throws NumberFormatException.
			String v = getValueString().trim().toLowerCase(Locale.ROOT);
			if (v.endsWith("pt")) {
				return Float.parseFloat(v.substring(0, v.length() - 2).trim()) * svgResolution / 72f;
			}
			if (v.endsWith("mm")) {
				return Float.parseFloat(v.substring(0, v.length() - 2).trim()) * svgResolution / 25.4f;
			}
			if (v.endsWith("px")) {
				v = v.substring(0, v.length() - 2).trim();
			}
			return Float.parseFloat(v);
		}
	}

	private static final String FONT_FAMILY = "font-family";
	private static final String FONT_SIZE = "font-size";
	private static final String FONT_WEIGHT = "font-weight";
	private static final String FONT_STYLE = "font-style";
	private static final String TEXT_ANCHOR = "text-anchor";
	private static final String OVERFLOW = "overflow";
	private static final String WORD_WRAP = "white-space";
	private static final String DEFAULT_FONT_FAMILY = "sans-serif";
	private static final String DEFAULT_FONT_SIZE = "12pt";

	private final float svgResolution;
	/**
	 * The LinkedHashMap keeps first-insertion order, so overwriting a property keeps its place in
	 * the written style.
	 */
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private boolean modified;

	/** @param svgResolution pixels per inch of the document */
	public TextStyle(float svgResolution) {
		this.svgResolution = svgResolution;
		properties.put(FONT_FAMILY, DEFAULT_FONT_FAMILY);
		properties.put(FONT_SIZE, DEFAULT_FONT_SIZE);
	}

	/** Sets the properties of a CSS declaration list; null or empty changes nothing. */
	public void setAttributes(String style) {
		if (style == null) {
			return;
		}
		for (String declaration : style.split(";")) {
			int colon = declaration.indexOf(':');
			// Declarations without a colon, or with nothing before it, are skipped. Splitting at
			// the first colon keeps any later colons in the value.
			if (colon > 0) {
				String key = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
				String value = declaration.substring(colon + 1).trim();
				if (!key.isEmpty() && !value.isEmpty()) {
					properties.put(key, value);
					// Set whenever a property is stored, even with an unchanged value. Nothing
					// here clears it, so callers reset it with setModified.
					modified = true;
				}
			}
		}
	}

	public String getStyleString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : properties.entrySet()) {
			// Every declaration, the last one included, ends with a semicolon.
			sb.append(e.getKey()).append(':').append(e.getValue()).append(';');
		}
		return sb.toString();
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public StyleValue getFontFamily() {
		String family = properties.get(FONT_FAMILY);
		// Quotes are stripped: "'Open Sans'" becomes Open Sans.
		return new StyleValue(family.replace("'", "").replace("\"", "").trim());
	}

	public FontSize getFontSize() {
		return new FontSize(properties.get(FONT_SIZE));
	}

	public boolean isBold() {
		String weight = properties.get(FONT_WEIGHT);
		// Numeric weights from 600 to 900 in steps of a hundred count as bold, as do bold and
		// bolder.
		return weight != null && (weight.equalsIgnoreCase("bold") || weight.equalsIgnoreCase("bolder") || weight.matches("[6-9]00"));
	}

	public boolean isItalic() {
		String fontStyle = properties.get(FONT_STYLE);
		return fontStyle != null && (fontStyle.equalsIgnoreCase("italic") || fontStyle.equalsIgnoreCase("oblique"));
	}

	public TextAnchor getTextAnchor() {
		String anchor = properties.get(TEXT_ANCHOR);
		if ("middle".equalsIgnoreCase(anchor)) {
			return TextAnchor.MIDDLE;
		}
		if ("end".equalsIgnoreCase(anchor)) {
			return TextAnchor.END;
		}
		// Missing or unknown anchors fall back to START.
		return TextAnchor.START;
	}

	public Overflow getOverflow() {
		return Overflow.fromString(properties.get(OVERFLOW));
	}

	public WordWrap getWordWrap() {
		// The wrap mode is read from the white-space property.
		return WordWrap.fromString(properties.get(WORD_WRAP));
	}
}
