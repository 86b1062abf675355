/*
 * Bundles a typeface, an ARGB color and a length-unit size for drawing text; each field is final
 * and is set once by the constructor.
 */
package com.brilaro.wdg;

public class TextStyle {
    private final ITypeface mTypeface;
    private final int mColor;
    private final Scalar<Scalar.UnitLength> mSize;

    /**
     * Stores the arguments as given, with no null checks and no copies.
     */
    public TextStyle(ITypeface typeface, int color, Scalar<Scalar.UnitLength> size) {
        mTypeface = typeface;
        mColor = color;
        mSize = size;
    }

    public ITypeface getTypeface() {
        return mTypeface;
    }

    /**
     * Get the text color.
     *
     * @return the color as ARGB 32bpp
     */
    public int getColor() {
        return mColor;
    }

    public Scalar<Scalar.UnitLength> getSize() {
        return mSize;
    }

}
