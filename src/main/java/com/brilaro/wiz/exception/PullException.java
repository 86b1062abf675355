package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * Fetching packs or metadata from a remote failed.
 */
public class PullException extends IOException {
    public PullException(String message) {
        super(message);
    }

    public PullException(Throwable cause) {
        super(cause);
    }

    public PullException(String message, Throwable cause) {
        super(message, cause);
    }
}
