/*
 * Pairs an Android Typeface with a family name and a portable FontStyle so it can serve as an
 * ITypeface, and offers static pass-throughs to Android's Typeface factories. The static
 * getDelegate unwraps any ITypeface back to the platform Typeface that AndroidPaint installs.
 */
package de.brilaro.wdg.android;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.brilaro.wdg.FontFamily;
import com.brilaro.wdg.FontStyle;
import com.brilaro.wdg.ITypeface;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AndroidTypeface implements ITypeface {
    private final Typeface mTypeface;
    private final String mFamilyName;
    private final FontStyle mFontStyle;
    /**
     * Holds one entry, the family name under the English locale, and cannot be modified after
     * construction.
     */
    private Map<Locale, String> mNames;

    public AndroidTypeface(Typeface typeface, final String familyName, final FontStyle fontStyle) {
        mTypeface = typeface;
        mFamilyName = familyName;
        mFontStyle = fontStyle;
        mNames = new HashMap<Locale, String>(1);
        mNames.put(new Locale("en"), familyName);
        mNames = Collections.unmodifiableMap(mNames);
    }

    public Typeface getDelegate() {
        return mTypeface;
    }

    /**
     * null maps to null and a FontFamily wrapper yields its platform typeface; anything else must
     * be an AndroidTypeface or the cast throws ClassCastException.
     */
    public static Typeface getDelegate(ITypeface fac) {
        if (fac == null) {
            return null;
        }
        else if (fac instanceof FontFamily.WrappedTypeface) {
            return (Typeface) ((FontFamily.WrappedTypeface) fac).getPlatformTypeface();
        }
        return ((AndroidTypeface) fac).getDelegate();
    }

    /**
     * Style, bold and italic come from the platform Typeface, not from mFontStyle, and the two are
     * never checked against each other.
     */
    public int getStyle() {
        return mTypeface.getStyle();
    }

    /**
     * These factories return raw Typeface objects; the caller has to wrap them with a name and
     * style.
     */
    public static Typeface createFromFile(File file) {
        return Typeface.createFromFile(file);
    }

    public static Typeface create(String familyName, int style) {
        return Typeface.create(familyName, style);
    }

    public static Typeface defaultFromStyle(int style) {
        return Typeface.defaultFromStyle(style);
    }

    public boolean isItalic() {
        return mTypeface.isItalic();
    }

    public boolean isBold() {
        return mTypeface.isBold();
    }

    public static Typeface createFromFile(String file) {
        return Typeface.createFromFile(file);
    }

    public static Typeface create(Typeface family, int style) {
        return Typeface.create(family, style);
    }

    public static Typeface createFromAsset(AssetManager mgr, String path) {
        return Typeface.createFromAsset(mgr, path);
    }

    @Override
    public Map<Locale, String> getFamilyNames() {
        return mNames;
    }

    @Override
    public String getFamilyName() {
        return mFamilyName;
    }

    @Override
    public FontStyle getFontStyle() {
        return mFontStyle;
    }
}
