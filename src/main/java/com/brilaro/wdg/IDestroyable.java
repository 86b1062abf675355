package com.brilaro.wdg;

/**
 * Something that holds resources which are released by destroy(). After that it must not be used.
 */
public interface IDestroyable {
    void destroy();

    boolean isDestroyed();
}
