package io;

/**
 * Progress of a transfer in bytes.
 */
public final class ByteProgress {
    private final long mDone;
    private final long mTotal;

    /**
     * @param total the number of bytes to transfer, or a negative value if unknown
     */
    public ByteProgress(long done, long total) {
        mDone = done;
        mTotal = total;
    }

    public long getDone() {
        return mDone;
    }

    public long getTotal() {
        return mTotal;
    }

    /**
     * The part done, from 0 to 1; 0 while the total is unknown or zero.
     */
    public float getProgress() {
        return mTotal <= 0 ? 0f : Math.min(1f, mDone / (float) mTotal);
    }

    @Override
    public String toString() {
        return mDone + "/" + mTotal;
    }
}
