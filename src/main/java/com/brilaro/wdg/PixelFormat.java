package com.brilaro.wdg;

/**
 * The memory layout of a bitmap's pixels. The PM_ formats hold premultiplied colors with 8 bits
 * per channel in the named byte order; N8 holds 8 bit gray values and A8 8 bit alpha values.
 */
public enum PixelFormat {
    PM_RGBA_8888(32), PM_BGRA_8888(32), N8(8), A8(8);

    private final int mBitsPerPixel;

    PixelFormat(int bitsPerPixel) {
        mBitsPerPixel = bitsPerPixel;
    }

    public int getBitsPerPixel() {
        return mBitsPerPixel;
    }

    /**
     * @return the bytes of a bitmap of the given size in this format
     */
    public long getBytes(int width, int height) {
        return (long) width * height * mBitsPerPixel / 8;
    }
}
