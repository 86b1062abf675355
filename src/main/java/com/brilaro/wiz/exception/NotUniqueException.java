package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * A name or hash prefix matches more than one entry.
 */
public class NotUniqueException extends IOException {
    public NotUniqueException(String message) {
        super(message);
    }
}
