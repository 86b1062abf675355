package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * A repository or remote lock cannot be taken or released.
 */
public class LockException extends IOException {
    public LockException(String message) {
        super(message);
    }

    public LockException(Throwable cause) {
        super(cause);
    }
}
