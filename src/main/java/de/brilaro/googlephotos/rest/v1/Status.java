package de.brilaro.googlephotos.rest.v1;

/**
 * The error status of a failed request, as the service describes it.
 */
public class Status {
    public int code;
    public String message;
    /** null when the service sends a code this client does not know. */
    public Code status;

    public enum Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, UNAUTHENTICATED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED,
        OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS
    }
}
