/*
 * An error of the media store wrapper, tagged with a MediaStoreErrorType and carrying either a
 * message or a cause, or neither.
 */
package de.brilaro.ds.mediastore;

import std.Err;

public class MediaStoreError extends Err<MediaStoreErrorType> {
    public MediaStoreError(MediaStoreErrorType type) {
        super(type);
    }

    public MediaStoreError(MediaStoreErrorType type, String message) {
        super(type, message);
    }

    public MediaStoreError(MediaStoreErrorType type, Throwable cause) {
        super(type, cause);
    }
}
