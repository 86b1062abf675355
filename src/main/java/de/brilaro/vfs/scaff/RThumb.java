package de.brilaro.vfs.scaff;

/**
 * A thumbnail of a file in one of the sizes the service offers for it.
 */
public class RThumb extends RFile {
	private final String mSourceId;
	private final long mSourceLastModified;
	private final int mClusteredSize;

	private RThumb(RFile source, int clusteredSize) {
		super(source.getId() + "#thumb" + clusteredSize, source.getName(), -1, source.getLastModified());
		mSourceId = source.getId();
		mSourceLastModified = source.getLastModified();
		mClusteredSize = clusteredSize;
	}

	/**
	 * The thumbnail of the file in the given size, or null if the file has none in that size.
	 */
	public static RThumb create(RFile file, int clusteredSize) {
		for (int s : file.getThumbSizes()) {
			if (s == clusteredSize) {
				return new RThumb(file, clusteredSize);
			}
		}
		return null;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public int getClusteredSize() {
		return mClusteredSize;
	}

	@Override
	public String getVersionKey() {
		return mSourceId + "@" + mSourceLastModified + "#thumb" + mClusteredSize;
	}

	@Override
	public EntryType getType() {
		return EntryType.FILE_THUMB;
	}
}
