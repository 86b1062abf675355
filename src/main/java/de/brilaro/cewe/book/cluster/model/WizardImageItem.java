package de.brilaro.cewe.book.cluster.model;

import std.datasource.abstractions.dao.Id;

/**
 * A photo for the book assistant, with the time it was taken (0 if unknown), by which the
 * assistant orders the photos over the pages.
 */
public class WizardImageItem implements Comparable<WizardImageItem> {
	private final Id  mId;
	private final long mTakenAt;

	public WizardImageItem(Id id, long takenAt) {
		mId = id;
		mTakenAt = takenAt;
	}

	public Id getId() {
		return mId;
	}

	public long getTakenAt() {
		return mTakenAt;
	}

	@Override
	public int compareTo(WizardImageItem o) {
		return Long.compare(mTakenAt, o.mTakenAt);
	}
}
