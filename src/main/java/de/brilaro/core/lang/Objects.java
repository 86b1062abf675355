package de.brilaro.core.lang;

/**
 * Null safe comparison and searches through the cause chain of a throwable.
 */
public final class Objects {

	private static final int MAX_TRACE_DEPTH = 64;

	private Objects() {
	}

	public static boolean equals(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * true if the throwable or one of its causes is an instance of the type.
	 */
	public static boolean traceContains(Throwable t, Class<? extends Throwable> type) {
		return getInTrace(t, type) != null;
	}

	/**
	 * true if the throwable or one of its causes has exactly the named class.
	 */
	public static boolean traceContains(Throwable t, String className) {
		for (int i = 0; t != null && i < MAX_TRACE_DEPTH; i++, t = t.getCause()) {
			if (t.getClass().getName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true if the text of the throwable or of one of its causes (including their stack frames)
	 * contains the given message.
	 */
	public static boolean traceContainsMessage(Throwable t, String message) {
		for (int i = 0; t != null && i < MAX_TRACE_DEPTH; i++, t = t.getCause()) {
			if (String.valueOf(t).contains(message)) {
				return true;
			}
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.toString().contains(message)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The first throwable in the cause chain that is an instance of the type, or null.
	 */
	public static <T extends Throwable> T getInTrace(Throwable t, Class<T> type) {
		for (int i = 0; t != null && i < MAX_TRACE_DEPTH; i++, t = t.getCause()) {
			if (type.isInstance(t)) {
				return type.cast(t);
			}
		}
		return null;
	}

	public static HashCalculator getHashCalculator() {
		return new HashCalculator();
	}
}
