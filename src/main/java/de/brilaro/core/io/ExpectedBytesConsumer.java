package de.brilaro.core.io;

/**
 * Holds an expected byte count. Callers must treat a negative count as unknown, not as zero.
 */
public interface ExpectedBytesConsumer {

	/**
	 * could be implemented by a {@link ProcessInputStreamFilter} to indicate the
	 * expected bytes for its end result.
	 * 
	 * @param bytes
	 */
	public void setExpectedTotalBytes(long bytes);

	/**
	 * could be implemented by a {@link ProcessInputStreamFilter} to indicate the
	 * expected bytes for its end result.
	 * 
	 * @return a negative number if the expected count is yet unknown. All positive
	 *         numbers (including 0) are valid expectations.
	 */
	public long getExpectedTotalBytes();
}
