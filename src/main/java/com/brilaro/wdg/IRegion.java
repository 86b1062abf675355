package com.brilaro.wdg;

/**
 * A clip region; Op tells how a new clip shape is combined with the current clip.
 */
public interface IRegion {
    enum Op {
        DIFFERENCE, INTERSECT, REPLACE, REVERSE_DIFFERENCE, UNION, XOR;

        public int getOrdinalValue() {
            return ordinal();
        }
    }
}
