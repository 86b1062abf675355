package com.brilaro.wdg.skia;

import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A typeface of the skia canvas, backed by an AWT font of size 1 which paints derive to their
 * text size.
 */
public class Typeface implements ITypeface {
    private static final AtomicLong sIds = new AtomicLong();
    /**
     * Fonts tried in this order to find one which has a glyph for a character.
     */
    private static final String[] FALLBACK_FAMILIES = {Font.SANS_SERIF, Font.SERIF, Font.DIALOG, Font.MONOSPACED};

    private final Font mFont;
    private final String mFamilyName;
    private final FontStyle mFontStyle;
    private final long mId = sIds.incrementAndGet();

    Typeface(Font font, String familyName, FontStyle style) {
        mFont = font;
        mFamilyName = familyName;
        mFontStyle = style;
    }

    /**
     * Loads a TrueType font. A null family or style is taken from the font itself.
     */
    public static Typeface createFromStream(InputStream in, String familyName, FontStyle style) throws IOException {
        try {
            Font font = Font.createFont(Font.TRUETYPE_FONT, in);
            if (familyName == null) {
                familyName = font.getFamily(Locale.ENGLISH);
            }
            if (style == null) {
                style = styleOf(font);
            }
            return new Typeface(font.deriveFont(1f), familyName, style);
        } catch (FontFormatException e) {
            throw new IOException(e);
        }
    }

    /**
     * A system font of the given family in the given style.
     */
    public static Typeface create(String familyName, FontStyle style) {
        return new Typeface(new Font(familyName, awtStyle(style), 1), familyName, style);
    }

    /**
     * @return a system font in the given style which can draw the character, or null if none can
     */
    public static Typeface fallbackMatchStyleCharacter(FontStyle style, int c) {
        for (String family : FALLBACK_FAMILIES) {
            Typeface t = create(family, style);
            if (t.mFont.canDisplay(c)) {
                return t;
            }
        }
        return null;
    }

    static int awtStyle(FontStyle style) {
        int s = Font.PLAIN;
        if (style.getWeight().getValue() >= FontStyle.Weight.SEMIBOLD_WEIGHT.getValue()) {
            s |= Font.BOLD;
        }
        if (style.isItalic()) {
            s |= Font.ITALIC;
        }
        return s;
    }

    private static FontStyle styleOf(Font font) {
        return new FontStyle(font.isBold() ? FontStyle.Weight.BOLD_WEIGHT : FontStyle.Weight.NORMAL_WEIGHT,
                FontStyle.Width.NORMAL_WIDTH, font.isItalic() ? FontStyle.Slant.ITALIC_SLANT : FontStyle.Slant.UPRIGHT_SLANT);
    }

    Font getFont() {
        return mFont;
    }

    /**
     * @return a number which identifies this typeface
     */
    public long getSkTypeface() {
        return mId;
    }

    @Override
    public String getFamilyName() {
        return mFamilyName;
    }

    @Override
    public FontStyle getFontStyle() {
        return mFontStyle;
    }

    @Override
    public Map<Locale, String> getFamilyNames() {
        Map<Locale, String> names = new HashMap<>();
        names.put(Locale.ENGLISH, mFamilyName);
        return Collections.unmodifiableMap(names);
    }
}
