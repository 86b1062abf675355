/*
 * Wraps a stream and adds up the bytes that each read and skip call actually delivers.
 * getByteCount therefore tells how far the wrapped stream has been consumed through this wrapper.
 */
package de.brilaro.jkvc.jdbc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read (skipped bytes count too).
 */
public class CountingInputStream extends FilterInputStream {
	private long mCount;

	public CountingInputStream(InputStream in) {
		super(in);
	}

	public long getByteCount() {
		return mCount;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// The -1 returned at end of stream is not counted.
		if (b >= 0) {
			mCount++;
		}
		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Goes through the three-argument read so that array reads are counted there, and only
		// once.
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// A result of -1 or 0 leaves the count unchanged.
		if (n > 0) {
			mCount += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long s = super.skip(n);
		// Adds the number of bytes actually skipped, which may be less than n.
		mCount += s;
		return s;
	}
}
