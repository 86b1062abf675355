package com.brilaro.wdg;

/**
 * Where content is placed inside a larger area; one horizontal and one vertical entry are combined
 * in a set.
 */
public enum Gravity {
    NONE, TOP, BOTTOM, LEFT, RIGHT, CENTER_HORIZONTAL, CENTER_VERTICAL
}
