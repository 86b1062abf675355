package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * The content read does not match the hash it is stored under.
 */
public class ChecksumMismatchException extends IOException {
    public ChecksumMismatchException(String message) {
        super(message);
    }
}
