package de.brilaro.vfs.scaff;

/**
 * A file entry: size (-1 unknown), time of last change, and the thumbnail sizes the service can
 * give for it.
 */
public class RFile extends REntry {
	private final long mSize;
	private final long mLastModified;
	private final int[] mThumbSizes;

	public RFile(String id, String name, long size, long lastModified, int... thumbSizes) {
		super(id, name);
		mSize = size;
		mLastModified = lastModified;
		mThumbSizes = thumbSizes == null ? new int[0] : thumbSizes.clone();
	}

	public long getSize() {
		return mSize;
	}

	public long getLastModified() {
		return mLastModified;
	}

	/**
	 * The edge lengths of the thumbnails the service offers, ascending.
	 */
	public int[] getThumbSizes() {
		return mThumbSizes.clone();
	}

	/**
	 * Tells a version of the content apart from another (used to name cached copies).
	 */
	public String getVersionKey() {
		return getId() + "@" + mLastModified + "#" + mSize;
	}

	@Override
	public EntryType getType() {
		return EntryType.FILE;
	}
}
