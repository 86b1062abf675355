/*
 * Gathers stream helpers: copying a stream, running a callback on a file stream that is open only
 * for the call, and opening a file as a RandomAccess through the private FileRandomAccess. It also
 * holds an output stream over a growable array that can be read without copying, a stream that
 * discards everything, and an input filter that counts bytes read and reports each read to a hook
 * for subclasses.
 */
package io;

import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import std.ByteArray;
import std.ExceptionalFunction;

/**
 * Stream helpers.
 */
public final class Streams {

    private Streams() {
        throw new InternalError();
    }

    public enum OpenMode {
        /**
         * read only
         */
        R,
        /**
         * read and write, the file is created if missing
         */
        RW
    }

    public static void writeBytes(DataOutput out, ByteArray bytes) throws IOException {
        bytes.write(out);
    }

    /**
     * Copies until the end of the input; returns the number of bytes copied. Neither stream is
     * closed.
     */
    public static long transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int r;
        // A read may return fewer bytes than asked; only -1 ends the loop, and total counts
        // exactly what was written.
        while ((r = in.read(buf)) != -1) {
            out.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    public static <R> R readFile(File file, ExceptionalFunction<R, InputStream, IOException> fn) throws IOException {
        // The stream is closed after fn returns or throws, so fn must finish with it inside the
        // call.
        try (InputStream in = new FileInputStream(file)) {
            return fn.apply(in);
        }
    }

    /**
     * Creates the parent directories first.
     */
    public static <R> R writeFile(File file, ExceptionalFunction<R, OutputStream, IOException> fn) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // FileOutputStream cuts an existing file to zero length before fn writes.
        try (OutputStream out = new FileOutputStream(file)) {
            return fn.apply(out);
        }
    }

    public static RandomAccess openRandomAccessFile(File file, OpenMode mode) throws IOException {
        // "rw" creates a missing file; "r" throws FileNotFoundException for one.
        return new FileRandomAccess(new RandomAccessFile(file, mode == OpenMode.R ? "r" : "rw"));
    }

    /**
     * A ByteArrayOutputStream whose backing array is accessible; it starts with the given array
     * and grows beyond it.
     */
    public static class ByteArrayOutputStream extends OutputStream {
        private byte[] mBuf;
        private int mCount;

        public ByteArrayOutputStream() {
            this(new byte[256]);
        }

        public ByteArrayOutputStream(byte[] initialBuffer) {
            // The given array is used as is and is written over from index 0.
            mBuf = initialBuffer;
        }

        @Override
        public void write(int b) {
            ensure(mCount + 1);
            mBuf[mCount++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            ensure(mCount + len);
            System.arraycopy(b, off, mBuf, mCount, len);
            mCount += len;
        }

        private void ensure(int capacity) {
            if (capacity > mBuf.length) {
                // Grows to the largest of the need, 16 and double. The floor of 16 matters for a
                // zero-length start, where doubling would stay 0. For example, 256 needing 257
                // becomes 512.
                mBuf = Arrays.copyOf(mBuf, Math.max(capacity, Math.max(16, mBuf.length * 2)));
            }
        }

        /**
         * The array written to; only the first size() bytes are data.
         */
        public byte[] getBackingArray() {
            // Growth replaces this array, so a reference held from earlier misses later writes.
            return mBuf;
        }

        public int size() {
            return mCount;
        }

        public void reset() {
            // Keeps the array and its bytes; later writes overwrite from the start.
            mCount = 0;
        }

        public byte[] toByteArray() {
            return Arrays.copyOf(mBuf, mCount);
        }
    }

    /**
     * Drops everything written to it.
     */
    public static class NullOutputStream extends OutputStream {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    }

    /**
     * Passes reads through to another stream and tells onBytesRead how many bytes each read gave
     * (not the end of the stream).
     */
    public static class DelegatedInputStream extends FilterInputStream {
        /**
         * Counts only bytes returned by the read methods; skip passes through FilterInputStream to
         * the wrapped stream uncounted.
         */
        private long mPosition;

        public DelegatedInputStream(InputStream in) {
            super(in);
        }

        /**
         * The number of bytes read so far.
         */
        protected long currentPosition() {
            return mPosition;
        }

        protected void onBytesRead(int bytesRead) {
        }

        private int counted(int n) {
            // End of stream (-1) and empty reads are neither counted nor reported.
            if (n > 0) {
                mPosition += n;
                onBytesRead(n);
            }
            return n;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // -1 marks the end; any other value is one byte.
            if (b >= 0) {
                counted(1);
            }
            return b;
        }

        @Override
        public int read(byte[] b) throws IOException {
            // Calls the wrapped stream directly: FilterInputStream.read(byte[]) would call the
            // overridden ranged read, which counts too, so the bytes would be counted twice.
            return counted(in.read(b, 0, b.length));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return counted(super.read(b, off, len));
        }
    }

    /**
     * A RandomAccess over a RandomAccessFile.
     */
    private static final class FileRandomAccess extends AbsRandomAccess {
        /**
         * Owned by this object; close closes it.
         */
        private final RandomAccessFile mFile;

        FileRandomAccess(RandomAccessFile file) {
            mFile = file;
        }

        @Override
        public void seek(long offset, Origin origin) throws IOException {
            // SEEK_END is relative to the current file length. RandomAccessFile.seek rejects
            // negative targets with IOException and allows targets past the end, where the file
            // grows only when written.
            long base = origin == Origin.SEEK_SET ? 0 : origin == Origin.SEEK_CUR ? mFile.getFilePointer() : mFile.length();
            mFile.seek(base + offset);
        }

        @Override
        public long getPosition() throws IOException {
            return mFile.getFilePointer();
        }

        @Override
        public void truncate(long newLength) throws IOException {
            // When shrinking, RandomAccessFile also moves a pointer past the new end back to it.
            mFile.setLength(newLength);
        }

        @Override
        public void sync() throws IOException {
            mFile.getFD().sync();
        }

        @Override
        public void close() throws IOException {
            mFile.close();
        }

        @Override
        public byte readByte() throws IOException {
            // Throws EOFException at the end of the file, which readLine relies on.
            return mFile.readByte();
        }

        @Override
        public void readFully(byte[] b, int off, int len) throws IOException {
            mFile.readFully(b, off, len);
        }

        @Override
        public void write(int b) throws IOException {
            mFile.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            mFile.write(b, off, len);
        }
    }
}
