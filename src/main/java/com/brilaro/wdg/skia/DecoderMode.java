package com.brilaro.wdg.skia;

/**
 * What a native decode pass does: read only the bounds, or decode the pixels too.
 */
enum DecoderMode {
    kDecodeBounds_Mode(0), kDecodePixels_Mode(1);

    private final int mId;

    DecoderMode(int id) {
        mId = id;
    }

    int getId() {
        return mId;
    }
}
