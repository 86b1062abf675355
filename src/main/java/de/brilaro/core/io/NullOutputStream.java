/*
 * Discards every byte while counting them; array writes reach write(int) one byte at a time
 * through OutputStream's default methods.
 */
package de.brilaro.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class NullOutputStream extends OutputStream {
	private AtomicLong size = new AtomicLong();

	@Override
	public void write(int oneByte) throws IOException {
		size.incrementAndGet();
	}

	public long getSize() {
		return size.get();
	}
}
