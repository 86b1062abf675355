package de.brilaro.acd;

/**
 * Kinds of failure of a cloud drive request.
 */
public enum ACDErrorType {
    /** The server answered with a status other than success. */
    Http,
    /** The transfer failed. */
    Io,
    /** The transfer timed out. */
    Timeout,
    /** The waiting thread was interrupted. */
    Interrupted,
    /** The answer was not the expected JSON. */
    Json,
    Other
}
