/*
 * Unchecked, so callers of encodeStream and encodeFile, which declare it, need not catch it.
 */
package com.brilaro.wdg;

public class EncodingException extends RuntimeException {
    public EncodingException() {
        super();
    }

    public EncodingException(String s) {
        super(s);
    }

    public EncodingException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public EncodingException(Throwable throwable) {
        super(throwable);
    }
}
