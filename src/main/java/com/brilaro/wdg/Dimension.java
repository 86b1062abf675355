package com.brilaro.wdg;

/**
 * An immutable integer width and height.
 */
public final class Dimension {
    private final int mWidth;
    private final int mHeight;

    public Dimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * @return true if the bitmap is not null and has exactly this size
     */
    public boolean matches(IBitmap bitmap) {
        return bitmap != null && bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension d = (Dimension) o;
        return d.mWidth == mWidth && d.mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 31 + mHeight;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
