package de.brilaro.core.io;

import java.util.Arrays;

/**
 * Read-only view of a slice of a byte array. The array given to wrap is shared, not copied.
 */
public final class ByteArray {

	/**
	 * Returns a referencing wrapper to the given raw byte array. A backup is not
	 * created, so any change in the byte array will be seen in this referencing
	 * object and vice versa. This can be used together with a
	 * {@linkplain ByteArrayOutputStream} which provides access to its backing
	 * buffer.
	 * 
	 * @param byteArray
	 */
	public static ByteArray wrap(byte[] byteArray) {
		// The view covers the whole array. A null array throws NullPointerException on reading its
		// length.
		return new ByteArray(byteArray, 0, byteArray.length);
	}

	private final byte[] array;
	private final int offset;
	private final int length;

	private ByteArray(byte[] array, int offset, int length) {
		super();
		this.array = array;
		this.offset = offset;
		this.length = length;

	}

	public int length() {
		return this.length;
	}

	public byte get(int idx) {
		// idx is relative to offset and is not checked against length. Only the bounds of the
		// backing array are enforced.
		return this.array[this.offset + idx];
	}

	public byte[] get() {
		// Returns a new array with exactly length bytes.
		byte[] copy = new byte[this.length];
		System.arraycopy(this.array, this.offset, copy, 0, this.length);
		return copy;
	}

	/**
	 * Copies the array to the given destinating array.
	 * 
	 * @param dest
	 *            the destinating array, which must have the adequate length.
	 */
	public void get(byte[] dest) {
		// dest must hold at least length bytes, otherwise arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(this.array, this.offset, dest, 0, this.length);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash covers only the slice contents, plus length and offset.
		result = prime * result + hashCode(this.array, this.offset, this.length);
		result = prime * result + this.length;
		result = prime * result + this.offset;
		return result;
	}

	public static int hashCode(byte[] arr, int off, int len) {
		if (arr == null) {
			return 0;
		}
		int result = 1;
		// For an empty slice the result is 1.
		for (int i = off; i < off + len; i++) {
			result = 31 * result + arr[i];
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ByteArray other = (ByteArray) obj;

		if (this.length != other.length)
			return false;
		if (this.offset != other.offset)
			return false;
		// Unlike hashCode, equality compares the entire backing arrays and not just the slice.
		if (!Arrays.equals(this.array, other.array))
			return false;
		return true;
	}

}
