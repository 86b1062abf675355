package de.brilaro.vfs.scaff;

import java.io.Serializable;

/**
 * An entry of a service: a file, a thumbnail of a file, or a folder (with or without its children
 * listed).
 */
public abstract class REntry implements Serializable {

	public enum EntryType {
		FILE, FILE_THUMB, FOLDER, FOLDER_WITH_CHILDREN
	}

	private final String mId;
	private final String mName;

	protected REntry(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public abstract EntryType getType();

	@Override
	public String toString() {
		return getType() + "(" + mId + ")";
	}
}
