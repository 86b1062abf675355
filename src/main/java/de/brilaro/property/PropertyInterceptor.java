package de.brilaro.property;

/**
 * Decides on a value before it is assigned: accepts it (possibly changed) or rejects it.
 */
public interface PropertyInterceptor<T> {
	InterceptionResult onAssign(PropertyRead<? extends T> property, T oldValue, T newValue);

	final class InterceptionResult {
		private final boolean mRejected;
		private final Object mValue;

		private InterceptionResult(boolean rejected, Object value) {
			mRejected = rejected;
			mValue = value;
		}

		public static InterceptionResult accept(Object value) {
			return new InterceptionResult(false, value);
		}

		public static InterceptionResult reject() {
			return new InterceptionResult(true, null);
		}

		public boolean isRejected() {
			return mRejected;
		}

		/**
		 * The value to assign, if accepted.
		 */
		public Object getValue() {
			return mValue;
		}
	}
}
