/*
 * Translates between PixelFormat values and the integer color types reported by the native
 * ImageBitmap layer, reading those integers once when the class loads.
 */
package com.brilaro.wdg.skia;

import com.brilaro.wdg.PixelFormat;

/**
 * Maps pixel formats to the native color types and back.
 */
final class SkImageInfo {
    static final int kUnknown_SkColorType = ImageBitmap.nativekUnkown();
    private static final int kRGBA = ImageBitmap.nativekRGBA();
    private static final int kBGRA = ImageBitmap.nativekBGRA();
    private static final int kGray8 = ImageBitmap.nativekGray8();
    private static final int kAlpha8 = ImageBitmap.nativekAlpha8();

    private SkImageInfo() {
    }

    /**
     * A null format, or one with no native match, returns the unknown color type instead of
     * failing.
     */
    static int getSKPixelformat(PixelFormat format) {
        if (format == null) {
            return kUnknown_SkColorType;
        }
        switch (format) {
            case PM_RGBA_8888:
                return kRGBA;
            case PM_BGRA_8888:
                return kBGRA;
            case N8:
                return kGray8;
            case A8:
                return kAlpha8;
            default:
                return kUnknown_SkColorType;
        }
    }

    /**
     * @return the pixel format of a native color type, or null for an unknown one
     */
    static PixelFormat getPixelformat(int colorType) {
        // An if-chain is used because the color types are read at runtime, not compile-time
        // constants, and so cannot be switch labels.
        if (colorType == kRGBA) {
            return PixelFormat.PM_RGBA_8888;
        } else if (colorType == kBGRA) {
            return PixelFormat.PM_BGRA_8888;
        } else if (colorType == kGray8) {
            return PixelFormat.N8;
        } else if (colorType == kAlpha8) {
            return PixelFormat.A8;
        }
        return null;
    }
}
