package de.brilaro.history;

/**
 * One version in a {@link History}: the state and a tag naming the change.
 */
public final class HistoryDescriptor {
	private final Object mVersion;
	private final String mTag;

	HistoryDescriptor(Object version, String tag) {
		mVersion = version;
		mTag = tag;
	}

	public Object getVersion() {
		return mVersion;
	}

	public String getTag() {
		return mTag;
	}

	@Override
	public String toString() {
		return "HistoryDescriptor(" + mTag + ")";
	}
}
