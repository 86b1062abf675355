package com.brilaro.wdg;

/**
 * A transfer mode, which decides how drawn pixels are combined with the pixels already there.
 */
public interface IXfermode extends IWDGObject {
    /**
     * The Porter-Duff modes plus the separable blend modes.
     */
    enum Mode {
        CLEAR, SRC, DST, SRC_OVER, DST_OVER, SRC_IN, DST_IN, SRC_OUT, DST_OUT, SRC_ATOP, DST_ATOP, XOR,
        DARKEN, LIGHTEN, MULTIPLY, SCREEN, PLUS, OVERLAY
    }
}
