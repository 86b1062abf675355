package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * Sending packs or metadata to a remote failed.
 */
public class PushException extends IOException {
    public PushException(String message) {
        super(message);
    }

    public PushException(Throwable cause) {
        super(cause);
    }

    public PushException(String message, Throwable cause) {
        super(message, cause);
    }
}
