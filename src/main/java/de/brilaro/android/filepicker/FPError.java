package de.brilaro.android.filepicker;

import std.Err;

/**
 * Errors of the file picker's navigation.
 */
public class FPError extends Err<FPError.FPErrType> {
    public enum FPErrType {
        /**
         * the shown directory is the top the picker may show (root of the source or the custom
         * root)
         */
        CannotGoUp,
        /**
         * no source is open
         */
        NoSource
    }

    public FPError(FPErrType type) {
        super(type);
    }

    public FPError(FPErrType type, String message) {
        super(type, message);
    }
}
