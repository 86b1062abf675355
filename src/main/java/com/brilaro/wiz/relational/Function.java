package com.brilaro.wiz.relational;

import java.io.IOException;

/**
 * Maps a value; may fail with an IOException.
 */
public interface Function<R, P> {
    R apply(P p) throws IOException;
}
