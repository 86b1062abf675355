/*
 * Translates the wdg clip operations to the platform Region.Op of the same name, one to one.
 */
package de.brilaro.wdg.android;

import android.graphics.Region;

import com.brilaro.wdg.IRegion;

/**
 * Maps clip operations to the platform's.
 */
public final class AndroidRegion {
    private AndroidRegion() {
    }

    /**
     * A null op is taken as INTERSECT.
     */
    public static Region.Op getRegionOp(IRegion.Op op) {
        // Checked first because switching on a null enum throws a NullPointerException.
        if (op == null) {
            return Region.Op.INTERSECT;
        }
        switch (op) {
            case DIFFERENCE:
                return Region.Op.DIFFERENCE;
            case REPLACE:
                return Region.Op.REPLACE;
            case REVERSE_DIFFERENCE:
                return Region.Op.REVERSE_DIFFERENCE;
            case UNION:
                return Region.Op.UNION;
            case XOR:
                return Region.Op.XOR;
            // Reached for INTERSECT and for any constant not listed above.
            default:
                return Region.Op.INTERSECT;
        }
    }
}
