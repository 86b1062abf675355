package de.brilaro.googlephotos.rest.v1;

/**
 * The body of a failed request: {"error": {status}}.
 */
public class Error {
    public Status error;
}
