package com.brilaro.wdg;

import com.brilaro.wdg.skia.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Knows the imported fonts of a graphics backend, grouped into families by name (case does not
 * matter).
 */
public abstract class FontManager {
    private final Map<String, FontFamily> mFamilies = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Loads a TrueType font and registers it.
     *
     * @param family the family name, or null to take it from the font
     * @param style  the style, or null to take it from the font
     */
    public abstract ITypeface importTypeface(InputStream ttfFile, String family, FontStyle style) throws DecodingException;

    /**
     * Registers a typeface under the family name of the hidden typeface.
     *
     * @return the registered typeface
     */
    protected synchronized ITypeface addTypeface(Object platformTypeface, ITypeface hiddenTypeface) {
        FontFamily.WrappedTypeface t = new FontFamily.WrappedTypeface(platformTypeface, hiddenTypeface);
        String name = hiddenTypeface.getFamilyName();
        FontFamily family = mFamilies.get(name);
        if (family == null) {
            family = new FontFamily(name);
            mFamilies.put(name, family);
        }
        family.add(t);
        return t;
    }

    /**
     * @return the family, or null if no font of that name has been imported
     */
    public synchronized FontFamily getFontFamily(String name) {
        return mFamilies.get(name);
    }

    /**
     * The renderer's own typeface, which the platform API does not offer.
     */
    public static final class HiddenAPITypeface {
        private HiddenAPITypeface() {
        }

        /**
         * @param namesGiven true if family and style are given and need not be read from the font
         */
        public static ITypeface createFromStream(InputStream in, String family, FontStyle style, boolean namesGiven)
                throws IOException {
            return namesGiven ? Typeface.createFromStream(in, family, style) : Typeface.createFromStream(in, null, null);
        }
    }
}
