/*
 * Wraps an Android ColorFilter behind IColorFilter. getDelegate hands the filter to Android calls,
 * and destroy drops the reference, after which getDelegate returns null.
 */
package de.brilaro.wdg.android;

import android.graphics.ColorFilter;

import com.brilaro.wdg.IColorFilter;
import com.brilaro.wdg.IGraphics;

public class AndroidColorFilter implements IColorFilter {
    ColorFilter mColorFilter;

    public AndroidColorFilter(ColorFilter delegate) {
        mColorFilter = delegate;
    }

    public ColorFilter getDelegate() {
        return mColorFilter;
    }

    @Override
    public void destroy() {
        mColorFilter = null;
    }

    @Override
    public IGraphics getGraphics() {
        return AndroidGraphics.getInstance();
    }

}
