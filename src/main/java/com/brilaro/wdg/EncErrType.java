package com.brilaro.wdg;

/**
 * Why encoding an image failed.
 */
public enum EncErrType {
    /**
     * Writing the bytes failed.
     */
    Io,
    /**
     * The format is not writable or the bitmap could not be encoded.
     */
    Encoding
}
