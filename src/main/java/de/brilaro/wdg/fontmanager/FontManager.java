package de.brilaro.wdg.fontmanager;

import android.graphics.Typeface;

/**
 * Finds platform typefaces by family name and style.
 */
public final class FontManager {

	private static final FontManager INSTANCE = new FontManager();

	public static FontManager getInstance() {
		return INSTANCE;
	}

	private FontManager() {
	}

	public FontFamily findFontByFamilyName(String familyName) {
		return new FontFamily(familyName);
	}

	/** The typefaces of one family. */
	public static final class FontFamily {
		private final String familyName;

		FontFamily(String familyName) {
			this.familyName = familyName;
		}

		/**
		 * @param type {@link Typeface#NORMAL}, {@link Typeface#BOLD}, {@link Typeface#ITALIC} or
		 *            {@link Typeface#BOLD_ITALIC}
		 */
		public Font findFontByType(int type) {
			return new Font(Typeface.create(familyName, type));
		}
	}

	/** A typeface of a family. */
	public static final class Font {
		public final Typeface typeface;

		Font(Typeface typeface) {
			this.typeface = typeface;
		}
	}
}
