/*
 * Error type for the cloud drive code: tags an error with an ACDErrorType and optionally a
 * message, a throwable or another Err as cause, and every constructor passes its arguments to Err
 * unchanged.
 */
package de.brilaro.acd;

import std.Err;

public class ACDErr extends Err<ACDErrorType> {
    public ACDErr(ACDErrorType tag, String message) {
        super(tag, message);
    }

    public ACDErr(ACDErrorType tag) {
        super(tag);
    }

    public ACDErr(ACDErrorType tag, Throwable throwable) {
        super(tag, throwable);
    }

    public ACDErr(ACDErrorType tag, String message, Throwable throwable) {
        super(tag, message, throwable);
    }

    public ACDErr(ACDErrorType tag, Err<?> cause) {
        super(tag, cause);
    }

    public ACDErr(ACDErrorType tag, String message, Err<?> cause) {
        super(tag, message, cause);

    }
}
