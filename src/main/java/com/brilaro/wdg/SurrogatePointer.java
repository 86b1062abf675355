package com.brilaro.wdg;

/**
 * Stands for a block of memory accounted by the MemoryManager: who owns it and how many bytes it
 * has. Malloc and free of one block must use the same size.
 */
public final class SurrogatePointer {
    private final Object mOwner;
    private final long mBytes;

    private SurrogatePointer(Object owner, long bytes) {
        mOwner = owner;
        mBytes = bytes;
    }

    public static SurrogatePointer create(Object owner, long bytes) {
        return new SurrogatePointer(owner, bytes);
    }

    /**
     * Stands for the pixel memory of the given bitmap.
     */
    public static SurrogatePointer createFromBitmap(IBitmap bitmap) {
        return new SurrogatePointer(bitmap, bitmap.getAllocationByteCount());
    }

    public Object getOwner() {
        return mOwner;
    }

    public long getBytes() {
        return mBytes;
    }

    @Override
    public String toString() {
        return "SurrogatePointer[" + mOwner + ", " + mBytes + " bytes]";
    }
}
