package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * A remote resource does not exist.
 */
public class ResourceNotFoundException extends IOException {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
