package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

import com.brilaro.wdg.ColorHSV;

import de.brilaro.property.OutOfRangeException;
import de.brilaro.property.PropertyRead;
import de.brilaro.property.PropertyWrite;

/**
 * A single property that edits three colour channel properties (red, green, blue weights
 * 0..1) as one colour; subclasses map their value onto mHSV and call updateRGB().
 */
public abstract class AbsHSVProperty {

    protected final PropertyRead<?> mRed;
    protected final PropertyRead<?> mGreen;
    protected final PropertyRead<?> mBlue;
    protected final ColorHSV mHSV = new ColorHSV();
    protected final ColorHSV mHSVDefault = new ColorHSV();

    protected AbsHSVProperty(PropertyRead<?> red, PropertyRead<?> green, PropertyRead<?> blue) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
        mHSV.setRedScalar(scalar(red));
        mHSV.setGreenScalar(scalar(green));
        mHSV.setBlueScalar(scalar(blue));
        mHSVDefault.setRGBA(mHSV.getRGBA());
    }

    private static float scalar(PropertyRead<?> p) {
        Object v = p == null ? null : p.get();
        return v instanceof Number ? ((Number) v).floatValue() : 1f;
    }

    /**
     * Writes the channels of mHSV back into the three properties.
     */
    protected void updateRGB() {
        write(mRed, mHSV.getRedScalar());
        write(mGreen, mHSV.getGreenScalar());
        write(mBlue, mHSV.getBlueScalar());
    }

    @SuppressWarnings("unchecked")
    private static void write(PropertyRead<?> p, float value) {
        if (p instanceof PropertyWrite) {
            try {
                ((PropertyWrite<Float>) p).set(value);
            } catch (OutOfRangeException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public Object getParent() {
        return mRed == null ? null : mRed.getParent();
    }
}
