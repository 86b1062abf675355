/*
 * Signals that a remote refused access; it carries only a message.
 */
package com.brilaro.wiz.exception;

import java.io.IOException;

/**
 * The remote refuses access.
 */
public class PermissionException extends IOException {
    public PermissionException(String message) {
        super(message);
    }
}
