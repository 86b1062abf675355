package de.brilaro.vfs;

/**
 * A tree of data objects addressed by {@link VFSURI}s of this system's UID.
 */
public interface VirtualFileSystem extends Abstractable {
	/**
	 * The object of a URI of this system.
	 */
	VirtualDataObject wrap(VFSURI uri) throws FileSystemException;

	VirtualDataObject getRoot() throws FileSystemException;

	String getUID();

	void destroy() throws Exception;

	boolean isDestroyed();

	/**
	 * Makes the changes since the last commit permanent; a file system that stores each change
	 * at once has nothing to do.
	 */
	default void commit(String message, boolean force) {
	}

	/**
	 * Drops the changes since the last commit.
	 *
	 * @throws FileSystemException if the file system cannot do that
	 */
	default void rollback() {
		throw new FileSystemException(getUID() + " cannot roll back");
	}
}
