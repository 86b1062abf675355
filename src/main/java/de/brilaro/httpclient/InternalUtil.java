package de.brilaro.httpclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * helper methods per lib
 */
class InternalUtil {

	/**
	 * 32 KiB (32768 bytes), allocated anew on every call of the two-argument transfer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 32;
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Reads the {@link InputStream} and dumps it data to the {@link OutputStream}. This method use a buffer with a default size. Both streams are not closed
	 * automatically.
	 * 
	 * @param in
	 *          not null
	 * @param out
	 *          not null
	 * @return the number of transfered bytes
	 * @throws IOException
	 */
	static long transfer(InputStream in, OutputStream out) throws IOException {
		return transfer(in, out, new byte[DEFAULT_BUFFER_SIZE]);
	}

	/**
	 * Reads the {@link InputStream} and dumps it data to the {@link OutputStream}. Both streams are not closed automatically.
	 * 
	 * @param in
	 *          not null
	 * @param out
	 *          not null
	 * @param buffer
	 *          not null
	 * @return the number of transfered bytes
	 * @throws IOException
	 */
	static long transfer(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		return transfer(in, out, buffer, 0);
	}

	/**
	 * Same as {@link #transfer(InputStream, OutputStream, byte[])}; the given leftBytes are not taken into account.
	 * 
	 * @param in
	 *          not null
	 * @param out
	 *          not null
	 * @param buffer
	 *          not null
	 * @param leftBytes
	 *          not used
	 * @return the number of read AND transferred bytes
	 * @throws IOException
	 */
	static long transfer(InputStream in, OutputStream out, byte[] buffer, long leftBytes) throws IOException {
		int n = 0;
		long count = 0;
		// Only -1 ends the loop. A read of 0 bytes adds nothing and loops again. The count is a
		// long, so streams beyond 2 GiB do not overflow it.
		while (-1 != (n = in.read(buffer))) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Reads with UTF-8 encoding. Note: there is no character escaping support
	 */
	static String readUTF(InputStream in) throws IOException {
		// readLine strips "\n", "\r" or "\r\n", and every line, the last included, gets the
		// platform separator. So "a\r\nb" becomes "a" + sep + "b" + sep, and an empty stream gives
		// "".
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder txt = new StringBuilder();
		String line;
		while (null != (line = reader.readLine())) {
			txt.append(line).append(LINE_SEPARATOR);
		}
		return txt.toString();
	}

	static boolean containsValue(Map<String, List<String>> headers, String key, String value) {
		List<String> list = headers.get(key);
		// Lowercasing with Locale.US keeps the comparison independent of the default locale. Only
		// the values ignore case; the key lookup is exact, and value must not be null.
		value = value.toLowerCase(Locale.US);
		if (list != null) {
			for (String s : list) {
				s = s.toLowerCase(Locale.US);
				if (s.equals(value)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	static Long getFirstValueAsLong(Map<String, List<String>> headers, String key) {
		List<String> list = headers.get(key);
		// Only the first value is parsed. A missing key, an empty list or a non-numeric value such
		// as " 42" yields null instead of an exception.
		if (list != null && list.size() > 0) {
			try {
				return Long.parseLong(list.get(0));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
