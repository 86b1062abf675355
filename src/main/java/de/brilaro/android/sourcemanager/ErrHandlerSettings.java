package de.brilaro.android.sourcemanager;

/**
 * How an error handler goes about fixing an error.
 */
public class ErrHandlerSettings {
    private boolean mUseDTOCache = true;
    private boolean mSearchMissing = true;

    /**
     * @return true if objects are read through the pool's cache
     */
    public boolean isUseDTOCache() {
        return mUseDTOCache;
    }

    public ErrHandlerSettings setUseDTOCache(boolean useDTOCache) {
        mUseDTOCache = useDTOCache;
        return this;
    }

    /**
     * @return true if a missing object may be searched for in the user's sources
     */
    public boolean isSearchMissing() {
        return mSearchMissing;
    }

    public ErrHandlerSettings setSearchMissing(boolean searchMissing) {
        mSearchMissing = searchMissing;
        return this;
    }
}
