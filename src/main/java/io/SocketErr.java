/*
 * Describes a failed network connection as an error value whose type names the kind of failure,
 * with message and cause.
 */
package io;

import std.Err;

/**
 * A failure of a network connection.
 */
public class SocketErr extends Err<SocketErr.SocketErrType> {

    public enum SocketErrType {
        UnknownHost,
        ConnectionRefused,
        Timeout,
        Other
    }

    public SocketErr(SocketErrType type, String message, Throwable cause) {
        super(type, message, cause);
    }
}
