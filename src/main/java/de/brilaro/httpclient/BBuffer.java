package de.brilaro.httpclient;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer whose backing array can be read without a copy; only the first
 * {@link #size()} bytes of it are valid.
 */
public class BBuffer extends ByteArrayOutputStream {
	public byte[] getBackingBuffer() {
		return buf;
	}
}
