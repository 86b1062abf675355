package com.brilaro.wiz;

/**
 * Answer of a visitor: go on with the next element or stop the walk.
 */
public enum VisitResult {
    Continue,
    Terminate
}
