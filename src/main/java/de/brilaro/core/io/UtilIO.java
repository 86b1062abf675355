package de.brilaro.core.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public final class UtilIO {
	private UtilIO() {
	}

	/**
	 * Copies until the end of the input; neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long transfer(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[32 * 1024];
		long count = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Writes the input into the file, replacing it; the input is not closed.
	 */
	public static long transfer(InputStream in, File dest) throws IOException {
		try (OutputStream out = new FileOutputStream(dest)) {
			return transfer(in, out);
		}
	}
}
