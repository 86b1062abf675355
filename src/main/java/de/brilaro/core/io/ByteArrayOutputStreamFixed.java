package de.brilaro.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * analogon to ByteArrayOutputStream but with fixed sized byte array
 */
public class ByteArrayOutputStreamFixed extends OutputStream {
	/**
	 * The next write position, equal to the number of bytes written so far.
	 */
	private int mPos;
	private byte[] mData;

	/**
	 * Constructor
	 * 
	 * @param data
	 */
	public ByteArrayOutputStreamFixed(byte[] data) {
		// The array is never grown. Writing past its end throws IndexOutOfBoundsException and
		// leaves mPos unchanged.
		this.mData = data;
	}

	@Override
	public void write(int oneByte) throws IOException {
		this.mData[this.mPos] = (byte) oneByte;
		this.mPos++;
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		System.arraycopy(buffer, offset, this.mData, this.mPos, count);
		this.mPos += count;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	/**
	 * 
	 * @return overall available size
	 */
	public int getSize() {
		return this.mData.length;
	}

	/**
	 * 
	 * @return free position in internal byte array
	 */
	public int getWrittenBytes() {
		return this.mPos;
	}

	/**
	 * 
	 * @return backing buffer
	 */
	public byte[] getBackedBuffer() {
		// The live array. Valid data is its first getWrittenBytes() bytes.
		return this.mData;
	}
}
