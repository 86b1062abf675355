/*
 * Holds a color as hue, saturation and value in a three-element array, with alpha kept separately
 * as an int. RGB reads and channel writes go through getRGBA, so changing red, green or blue
 * converts to RGB, swaps that one channel and converts back with setRGBA. Hue, saturation and
 * value setters write the array directly.
 */
package com.brilaro.wdg;

public class ColorHSV {
    /**
     * Index 0 is hue, 1 saturation and 2 value, as filled by Color.colorToHSV; the setters store
     * any float without range checks.
     */
    private final float[] mHsv = new float[3];
    private int mAlpha;

    /**
     * Fast and lossless conversion of a RGB Color
     */
    public void setRGBA(int rgba) {
        mAlpha = Color.alpha(rgba);
        Color.colorToHSV(rgba, mHsv);
    }

    /**
     * Converts back to a RGB color. Modifications
     * are lossy, e. g. when modifying H or S, there may be slight inaccuracies
     * up to +-1 value for a channel.
     */
    public int getRGBA() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    public void setRed(int r) {
        int rgb = getRGBA();
        int g = Color.green(rgb);
        int b = Color.blue(rgb);
        // Reuses the stored alpha, so only red changes, but the whole HSV array is recomputed from
        // the new RGB.
        setRGBA(Color.argb(mAlpha, r, g, b));
    }

    public void setGreen(int g) {
        int rgb = getRGBA();
        int r = Color.red(rgb);
        int b = Color.blue(rgb);
        setRGBA(Color.argb(mAlpha, r, g, b));
    }

    public void setBlue(int b) {
        int rgb = getRGBA();
        int g = Color.green(rgb);
        int r = Color.red(rgb);
        setRGBA(Color.argb(mAlpha, r, g, b));
    }

    /*
     * ------ COLOR SCALARS [0.0,..,1.0] ------
     */
    public void setRedScalar(float r) {
        // Truncates rather than rounds: 0.5f gives 127, and 1.0f gives 255.
        setRed((int) (r * 255f));
    }

    public void setGreenScalar(float g) {
        setGreen((int) (g * 255f));
    }

    public void setBlueScalar(float b) {
        setBlue((int) (b * 255f));
    }

    public int getRed() {
        return Color.red(getRGBA());
    }

    public int getGreen() {
        return Color.green(getRGBA());
    }

    public int getBlue() {
        return Color.blue(getRGBA());
    }

    public float getRedScalar() {
        return (float) Color.red(getRGBA()) / 255f;
    }

    public float getGreenScalar() {
        return (float) Color.green(getRGBA()) / 255f;
    }

    public float getBlueScalar() {
        return (float) Color.blue(getRGBA()) / 255f;
    }

    public float getHue() {
        return mHsv[0];
    }

    public void setHue(float hue) {
        mHsv[0] = hue;
    }

    public float getSaturation() {
        return mHsv[1];
    }

    public void setSaturation(float saturation) {
        mHsv[1] = saturation;
    }

    public float getValue() {
        return mHsv[2];
    }

    public void setValue(float value) {
        mHsv[2] = value;
    }

    public float getAlphaScalar() {
        return (float) mAlpha / 255f;
    }

    public void setAlphaScalar(float alphaScalar) {
        // Truncates the same way, so 0.5f stores 127 and getAlphaScalar then returns about 0.498.
        mAlpha = (int) (alphaScalar * 255f);
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }
}
