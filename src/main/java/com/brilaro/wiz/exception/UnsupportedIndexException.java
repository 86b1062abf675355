package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * A pack file ends without a readable index of a supported version.
 */
public class UnsupportedIndexException extends IOException {
    public UnsupportedIndexException(String message) {
        super(message);
    }
}
