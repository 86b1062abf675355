package com.brilaro.wiz.exception;

import com.brilaro.wiz.Hash;

import java.io.IOException;

/**
 * A node or path that is referenced cannot be found.
 */
public class NodeNotFoundException extends IOException {
    public NodeNotFoundException(Hash hash) {
        super("node not found: " + hash);
    }

    public NodeNotFoundException(String message) {
        super(message);
    }
}
