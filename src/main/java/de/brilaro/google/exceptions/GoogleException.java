package de.brilaro.google.exceptions;

/**
 * A request to a Google REST service failed.
 */
public class GoogleException extends Exception {

    public GoogleException(String message) {
        super(message);
    }

    public GoogleException(String message, Throwable cause) {
        super(message, cause);
    }
}
