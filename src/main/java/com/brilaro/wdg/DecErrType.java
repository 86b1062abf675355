package com.brilaro.wdg;

/**
 * Why decoding an image failed.
 */
public enum DecErrType {
    /**
     * The data source could not deliver the image.
     */
    DataSource,
    /**
     * Reading the bytes failed.
     */
    Io,
    /**
     * The bytes were read but are no decodable image.
     */
    Decoding
}
