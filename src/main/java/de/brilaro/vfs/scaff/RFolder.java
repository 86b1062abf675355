package de.brilaro.vfs.scaff;

/**
 * A folder entry without its children.
 */
public class RFolder extends REntry {
	public RFolder(String id, String name) {
		super(id, name);
	}

	/**
	 * The folder of a folder entry (with or without children).
	 */
	public static RFolder create(REntry entry) {
		if (entry instanceof RFolder) {
			return (RFolder) entry;
		}
		throw new IllegalArgumentException("not a folder: " + entry);
	}

	@Override
	public EntryType getType() {
		return EntryType.FOLDER;
	}
}
