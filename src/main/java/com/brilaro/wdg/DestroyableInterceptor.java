package com.brilaro.wdg;

/**
 * Lets an owner suspend destroy(): while set to false, destroy() calls are ignored.
 */
public interface DestroyableInterceptor {
    void setDestroyable(boolean value);
}
