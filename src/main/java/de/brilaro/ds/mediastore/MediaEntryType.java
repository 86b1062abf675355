package de.brilaro.ds.mediastore;

/**
 * The kinds of media store entries; the prefix marks their ids outside legacy mode.
 */
public enum MediaEntryType {
    BUCKET("b"),
    MEDIA("m");

    private final String mPrefix;

    MediaEntryType(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }
}
