package com.brilaro.wdg;

import java.util.EnumSet;

/**
 * Where content is placed inside a larger area; one horizontal and one vertical entry are combined
 * in a set.
 */
public enum Gravity {
    NONE, TOP, BOTTOM, LEFT, RIGHT, CENTER_HORIZONTAL, CENTER_VERTICAL;

    /**
     * Centered in both directions (a new set on each call).
     */
    public static EnumSet<Gravity> CENTER() {
        return EnumSet.of(CENTER_HORIZONTAL, CENTER_VERTICAL);
    }
}
