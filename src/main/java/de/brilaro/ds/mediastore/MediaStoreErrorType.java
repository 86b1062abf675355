package de.brilaro.ds.mediastore;

/**
 * What went wrong in asking the media store.
 */
public enum MediaStoreErrorType {
    /**
     * the content resolver gave no cursor (no provider, no permission)
     */
    NoCursor,
    /**
     * the id does not name a media store entry
     */
    InvalidId
}
