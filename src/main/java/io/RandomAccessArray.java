/*
 * Keeps data in a byte array that may be longer than the data. A length marks the end of the valid
 * bytes, and the position may lie beyond it. Writes grow the array and zero any gap between the
 * old end and the position. Reads past the length fail with EOFException. sync and close do
 * nothing, since all data lives in memory.
 */
package io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A RandomAccess over a byte array in memory that grows as it is written beyond its length.
 */
public class RandomAccessArray extends AbsRandomAccess {

    /**
     * Bytes from 0 up to mLength are data; the rest is spare capacity.
     */
    private byte[] mBuffer;
    private int mLength;
    /**
     * May exceed mLength after a seek; the next write fills the gap.
     */
    private int mPosition;

    public RandomAccessArray() {
        this(new byte[64], 0);
    }

    /**
     * Works on the given buffer, of which the first length bytes are the data.
     */
    public RandomAccessArray(byte[] buffer, int length) {
        // The caller's array is used in place and is written into until growth replaces it.
        reconfigure(buffer, length, 0);
    }

    public void reconfigure(byte[] buffer, int length, int position) {
        mBuffer = buffer;
        mLength = length;
        mPosition = position;
    }

    /**
     * The backing array; it may be longer than the data.
     */
    public byte[] getBuffer() {
        return mBuffer;
    }

    /**
     * The length of the data.
     */
    public int getBufferSize() {
        return mLength;
    }

    public void setLength(int length) {
        ensure(length);
        if (length > mLength) {
            // The spare bytes may hold earlier data, so extending the length zeroes them.
            Arrays.fill(mBuffer, mLength, length, (byte) 0);
        }
        mLength = length;
        // Shrinking pulls the position back to the new end.
        mPosition = Math.min(mPosition, length);
    }

    private void ensure(int capacity) {
        if (capacity > mBuffer.length) {
            // Grows to at least double: capacity 64 needing 65 becomes 128, needing 200 becomes
            // 200. The copy replaces the array, so an array obtained from getBuffer earlier sees
            // no later writes.
            mBuffer = Arrays.copyOf(mBuffer, Math.max(capacity, mBuffer.length * 2));
        }
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(long position) {
        // Limited to the int range, because array indexes are ints.
        if (position < 0 || position > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("position " + position);
        }
        mPosition = (int) position;
    }

    /**
     * A position beyond the end is allowed; a write there fills the gap with zeros.
     */
    @Override
    public void seek(long offset, Origin origin) throws IOException {
        long base = origin == Origin.SEEK_SET ? 0 : origin == Origin.SEEK_CUR ? mPosition : mLength;
        long target = base + offset;
        // Negative targets fail here; targets beyond the int range fail in setPosition with
        // IllegalArgumentException.
        if (target < 0) {
            throw new IOException("seek before the start: " + target);
        }
        setPosition(target);
    }

    @Override
    public void truncate(long newLength) {
        setLength((int) newLength);
    }

    @Override
    public void sync() {
    }

    @Override
    public void close() {
    }

    @Override
    public byte readByte() throws IOException {
        // Also reached after a seek beyond the end.
        if (mPosition >= mLength) {
            throw new EOFException();
        }
        return mBuffer[mPosition++];
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        // All or nothing: on a shortfall nothing is copied and the position stays put.
        if (mPosition + len > mLength) {
            throw new EOFException("need " + len + " bytes at " + mPosition + " of " + mLength);
        }
        System.arraycopy(mBuffer, mPosition, b, off, len);
        mPosition += len;
    }

    @Override
    public int skipBytes(int n) {
        // Unlike the base class, this clamps to the remaining data. A negative n, or a position
        // past the end, skips 0 bytes.
        int skip = Math.max(0, Math.min(n, mLength - mPosition));
        mPosition += skip;
        return skip;
    }

    @Override
    public void write(int b) {
        // Single bytes go through the ranged write, so growth and gap filling live in one place.
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        int end = mPosition + len;
        ensure(end);
        if (mPosition > mLength) {
            // Zeros the gap, e.g. with length 10, seeking to 15 and writing one byte zeros bytes
            // 10 to 14 and leaves length 16.
            Arrays.fill(mBuffer, mLength, mPosition, (byte) 0);
        }
        System.arraycopy(b, off, mBuffer, mPosition, len);
        mPosition = end;
        // Writing inside the data leaves the length as it was.
        mLength = Math.max(mLength, end);
    }
}
