package de.brilaro.vfs;

import java.util.List;

/**
 * A file or folder of a {@link VirtualFileSystem}.
 */
public interface VirtualDataObject extends Abstractable {
	String getId();

	VFSURI getURI() throws FileSystemException;

	/**
	 * null for the root.
	 */
	VirtualDataObject getParent() throws FileSystemException;

	boolean isContainer() throws FileSystemException;

	List<VirtualDataObject> getChildren() throws FileSystemException;

	VirtualDataObject getChild(String id) throws FileSystemException;

	boolean hasChild(String id) throws FileSystemException;

	VirtualFileSystem getContext();

	void destroy() throws Exception;

	boolean isDestroyed();
}
