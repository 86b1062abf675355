/*
 * Sends log messages to the slf4j logger named after the given class, one method per level: d
 * debug, i info, w warn, e error. Each call looks the logger up again through LoggerFactory;
 * variants take a message, a throwable, or both in either order.
 */
package de.brilaro.core.log;

import org.slf4j.LoggerFactory;

/**
 * Short logging calls that name the logging class; they go to slf4j.
 */
public final class Log {

	private Log() {
	}

	public static void d(Class<?> c, String msg) {
		LoggerFactory.getLogger(c).debug(msg);
	}

	public static void d(Class<?> c, String msg, Throwable t) {
		LoggerFactory.getLogger(c).debug(msg, t);
	}

	public static void i(Class<?> c, String msg) {
		LoggerFactory.getLogger(c).info(msg);
	}

	public static void i(Class<?> c, String msg, Throwable t) {
		LoggerFactory.getLogger(c).info(msg, t);
	}

	public static void w(Class<?> c, String msg) {
		LoggerFactory.getLogger(c).warn(msg);
	}

	public static void w(Class<?> c, String msg, Throwable t) {
		LoggerFactory.getLogger(c).warn(msg, t);
	}

	/**
	 * Logs the parts joined by spaces.
	 */
	public static void w(Class<?> c, Object... parts) {
		// Parts are joined with single spaces; each goes through StringBuilder.append, so null
		// parts appear as "null".
		StringBuilder sb = new StringBuilder();
		for (Object p : parts) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(p);
		}
		LoggerFactory.getLogger(c).warn(sb.toString());
	}

	public static void w(Class<?> c, Throwable t) {
		// With no message given, the throwable's text is used as the message, and its stack trace
		// still follows.
		LoggerFactory.getLogger(c).warn(String.valueOf(t), t);
	}

	public static void e(Class<?> c, String msg) {
		LoggerFactory.getLogger(c).error(msg);
	}

	public static void e(Class<?> c, String msg, Throwable t) {
		LoggerFactory.getLogger(c).error(msg, t);
	}

	public static void e(Class<?> c, Throwable t) {
		LoggerFactory.getLogger(c).error(String.valueOf(t), t);
	}
	/**
	 * Same as e(c, msg, t), with the arguments in the other order.
	 */
	public static void e(Class<?> c, Throwable t, String msg) {
		LoggerFactory.getLogger(c).error(msg, t);
	}

	public static void w(Class<?> c, Throwable t, String msg) {
		LoggerFactory.getLogger(c).warn(msg, t);
	}
}
