/*
 * Presents a file entry of a VFSScaff as a leaf data object. getAbsolutePath and readStream both
 * go through getFile, which asks the file system for the local copy of the entry. The parent is
 * either handed in by the folder that listed the file or looked up through the file system on
 * demand. The object offers itself for its two operations, and its destroyed state follows the
 * file system.
 */
package de.brilaro.vfs.scaff;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

/**
 * A file of a {@link VFSScaff}; its content is the local copy, downloaded on first access.
 */
public class VDOStreamFile implements VirtualDataObject, OperationLocalFile, OperationStreamRead {
	private final VFSScaff mVfs;
	private final RFile mEntry;
	private final VirtualDataObject mParent;

	VDOStreamFile(VFSScaff vfs, RFile entry) {
		this(vfs, null, entry);
	}

	VDOStreamFile(VFSScaff vfs, VirtualDataObject parent, RFile entry) {
		mVfs = vfs;
		mParent = parent;
		mEntry = entry;
	}

	public String getName() {
		return mEntry.getName();
	}

	@Override
	public String getId() {
		return mEntry.getId();
	}

	@Override
	public VFSURI getURI() {
		// VFSURI.create adds a leading "/" if the id lacks one, so for id "abc" the URI path is
		// "/abc" while getId stays "abc".
		return VFSURI.create(mVfs.getUID(), mEntry.getId());
	}

	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		if (mParent != null) {
			return mParent;
		}
		// Takes the first folder of the list as the direct parent. An empty list gives null. The
		// folder built here has no known parent and looks its own parent up in the same way.
		List<RFolder> parents = mVfs.getParents(mEntry.getId());
		return parents.isEmpty() ? null : new VDOStreamFolder(mVfs, null, parents.get(0));
	}

	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public List<VirtualDataObject> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public VirtualDataObject getChild(String id) throws FileSystemException {
		throw new FileSystemException("a file has no children");
	}

	@Override
	public boolean hasChild(String id) {
		return false;
	}

	@Override
	public VirtualFileSystem getContext() {
		return mVfs;
	}

	/**
	 * The local copy, downloaded if missing.
	 */
	@Override
	public File getFile() {
		return mVfs.getFile(mEntry, true);
	}

	@Override
	public String getAbsolutePath() {
		return getFile().getAbsolutePath();
	}

	@Override
	public InputStream readStream() throws IOException {
		// Each call opens a new stream over the local copy, and the caller must close it.
		return new FileInputStream(getFile());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException {
		if (!hasAbstraction(clazz)) {
			throw new UnkownAbstractionException(this, clazz);
		}
		// The cast holds because hasAbstraction admits only the two interfaces this class
		// implements. It compares by identity, so a subtype or the class itself is refused.
		return (E) this;
	}

	@Override
	public <E> boolean hasAbstraction(Class<E> clazz) {
		return clazz == OperationLocalFile.class || clazz == OperationStreamRead.class;
	}

	/**
	 * There is nothing to release here. isDestroyed reports the file system's state instead.
	 */
	@Override
	public void destroy() {
	}

	@Override
	public boolean isDestroyed() {
		return mVfs.isDestroyed();
	}

	@Override
	public String toString() {
		return "VDOStreamFile(" + getURI() + ")";
	}
}
