package de.brilaro.core.io;

/**
 * Creates a wrapper/subclass of {@linkplain java.io.ByteArrayOutputStream} which provides access to the backing buffer
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	private int backBufferSize = 0;

	public ByteArrayOutputStream() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param size
	 */
	public ByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * constructor with a back buffer, but be aware that the subtyped buffer may not be as large if required
	 *
	 * @param buff
	 */
	public ByteArrayOutputStream(byte[] buff) {
		// Writes go into buff until it is full. After that the parent class grows into a new array
		// and buff is no longer written.
		super(0);

		this.buf = buff;
		this.backBufferSize = buff.length;
	}

	/**
	 * @return boolean if the written size is less or equals to the size of the back buffer
	 */
	public boolean backbufferAvailable() {
		// True while the written bytes still fit into buff. Without a back buffer the limit is 0,
		// so only an empty stream is true.
		return size() <= backBufferSize;
	}

	public int getSize() {
		return this.count;
	}

	/**
	 * Returns the live internal array, which may be longer than getSize(). Only the first
	 * getSize() bytes are written.
	 */
	public byte[] getBackingBuffer() {
		return this.buf;
	}

}
