/*
 * Specialises the color filter wrapper for ColorMatrixColorFilter. Both constructors store the
 * filter in the parent, and getDelegate casts the parent's value back to that type, so callers
 * need no cast.
 */
package de.brilaro.wdg.android;

import android.graphics.ColorMatrixColorFilter;

import com.brilaro.wdg.IColorMatrixColorFilter;

public class AndroidColorMatrixColorFilter extends AndroidColorFilter implements IColorMatrixColorFilter {
    @Override
    public ColorMatrixColorFilter getDelegate() {
        return (ColorMatrixColorFilter) super.getDelegate();
    }

    public AndroidColorMatrixColorFilter(ColorMatrixColorFilter delegate) {
        super(delegate);
    }

    public AndroidColorMatrixColorFilter(float[] matrix) {
        super(new ColorMatrixColorFilter(matrix));
    }

}
