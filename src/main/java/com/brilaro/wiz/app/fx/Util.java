package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.tree.TreeEntryStatus;

/**
 * Small helpers of the desktop views.
 */
public final class Util {
    private Util() {
    }

    /**
     * @return the one-character mark shown in front of a changed path
     */
    public static String getActionSymbol(TreeEntryStatus status) {
        switch (status) {
            case Added:
                return "+";
            case Removed:
                return "-";
            default:
                return "~";
        }
    }
}
