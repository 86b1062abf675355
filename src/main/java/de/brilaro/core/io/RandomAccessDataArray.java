package de.brilaro.core.io;

import de.brilaro.core.lang.NotYetImplementedException;

import java.nio.charset.Charset;

/**
 * Experimental. The bigger idea is to emulate the java.io.DataOutput api (write-)<br>
 * and the java.io.DataInput api (read-) for a byte array.<br>
 * The difference is set the position anywhere and increase the buffer if required automatically.
 * 
 */
public final class RandomAccessDataArray {

	private static final Charset utf8 = Charset.forName("UTF-8");

	private int size;
	private byte[] buffer;
	private int pos;

	public RandomAccessDataArray(byte[] buf) {
		// buf is used directly, not copied. After the first growth this instance no longer shares
		// it.
		this.buffer = buf;
		this.size = buf.length;
	}

	public boolean readBoolean() {
		// Reads at pos, then advances pos by one. Methods taking an idx never move pos.
		return readBoolean(this.pos++);
	}

	public boolean readBoolean(int idx) {
		// Any non-zero byte reads as true. Zero reads as false.
		return this.buffer[idx] != 0 ? true : false;
	}

	public void writeBoolean(int idx, boolean bool) {
		ensureLength(idx, 1);
		this.buffer[idx] = (byte) (bool ? 1 : 0);
	}

	public byte readByte(int idx) {
		// Reading never grows the buffer, so an index out of range throws.
		return this.buffer[idx];
	}

	public void writeByte(int idx, byte b) {
		ensureLength(idx, 1);
		this.buffer[idx] = b;
	}

	public char readChar() {
		throw new NotYetImplementedException();
	}

	public double readDouble() {
		throw new NotYetImplementedException();
	}

	public float readFloat() {
		throw new NotYetImplementedException();
	}

	public void readFully(byte[] b) {
		throw new NotYetImplementedException();
	}

	public void readFully(byte[] b, int off, int len) {
		throw new NotYetImplementedException();
	}

	public int readInt() {
		throw new NotYetImplementedException();
	}

	public String readLine() {
		throw new NotYetImplementedException();
	}

	public long readLong() {
		throw new NotYetImplementedException();
	}

	public short readShort() {
		throw new NotYetImplementedException();
	}

	public String readUTF() {
		return readUTF(this.pos);
	}

	public String readUTF(int idx) {
		throw new NotYetImplementedException();
	}

	/**
	 * Reads the unsigned byte, which is actually an int.
	 */
	public int readUnsignedByte() {
		throw new NotYetImplementedException();
	}

	/**
	 * Reads the unsigned short, which is actually an int.
	 */
	public int readUnsignedShort() {
		throw new NotYetImplementedException();
	}

	public void setPosition(int pos) {
		// Grows only if pos lies beyond the buffer length, so pos may equal the length without
		// growth.
		ensureLength(pos, 0);
		this.pos = pos;
	}

	/**
	 * The new length is at least double the old one, e.g. a length of 16 written at index 20 grows
	 * to 32, and at index 40 to 41. Existing bytes are kept.
	 */
	private void ensureLength(int pos, int size) {
		int npos = pos + size;
		if (npos > this.buffer.length) {
			byte[] newBuf = new byte[Math.max(this.buffer.length * 2, npos)];
			System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
			this.buffer = newBuf;
			this.size = npos;
		}
	}
}
