/*
 * Typed error carrying an EncErrType code, with an optional message and either a nested Err or a
 * Throwable cause; each constructor passes its arguments straight to Err.
 */
package com.brilaro.wdg;

import std.Err;

public class EncErr extends Err<EncErrType> {
    public EncErr(EncErrType errorCode) {
        super(errorCode);
    }

    /**
     * Chains another Err as the nested error, rather than a Java exception.
     */
    public EncErr(EncErrType errorCode, Err<?> nested) {
        super(errorCode, nested);
    }

    public EncErr(EncErrType errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public EncErr(EncErrType errorCode, String message) {
        super(errorCode, message);
    }

    public EncErr(EncErrType errorCode, String message, Err<?> nested) {
        super(errorCode, message, nested);
    }

    public EncErr(EncErrType errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
