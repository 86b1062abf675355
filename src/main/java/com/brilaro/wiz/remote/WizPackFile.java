/*
 * An immutable pair of pack id and byte size, with value equality on both fields so lists of packs
 * from two sides can be compared or used as set and map keys.
 */
package com.brilaro.wiz.remote;

/**
 * A pack file by its id (the hex entries hash) and size in bytes.
 */
public final class WizPackFile {
    private final String id;
    private final long size;

    public WizPackFile(String id, long size) {
        this.id = id;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WizPackFile that = (WizPackFile) o;
        // Both must match: the same id with a different size counts as another pack.
        return size == that.size && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields equals compares, keeping equal packs in the same hash
        // bucket.
        return 31 * id.hashCode() + Long.hashCode(size);
    }

    @Override
    public String toString() {
        return id + " (" + size + " bytes)";
    }
}
