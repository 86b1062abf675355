package de.brilaro.cewe.prints.model;

/**
 * The side ratio of a print: the article's own (classic) or the photo's (original).
 */
public enum PrintAspectRatio {
	CLASSIC(0), ORIGINAL(1);

	private final int mValue;

	PrintAspectRatio(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
