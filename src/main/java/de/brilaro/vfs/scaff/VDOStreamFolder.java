/*
 * Presents a folder entry of a VFSScaff as a container. Each getChildren call rebuilds the
 * children from the folder entry that the file system returns for this id. Files become
 * VDOStreamFile and all other entries become VDOStreamFolder, each with this folder as its known
 * parent, and the list is then passed to the file system's sort. getChild and hasChild scan that
 * list, so every lookup rebuilds it too. No abstractions are offered.
 */
package de.brilaro.vfs.scaff;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

/**
 * A folder of a {@link VFSScaff}; its children come from the (cached) folder entry, in the file
 * system's order.
 */
public class VDOStreamFolder implements VirtualDataObject {
	private final VFSScaff mVfs;
	private final VirtualDataObject mParent;
	private final RFolder mFolder;

	VDOStreamFolder(VFSScaff vfs, RFolder folder) {
		this(vfs, null, folder);
	}

	/**
	 * @param parent null to look the parent up when asked
	 */
	VDOStreamFolder(VFSScaff vfs, VirtualDataObject parent, RFolder folder) {
		mVfs = vfs;
		mParent = parent;
		mFolder = folder;
	}

	public String getName() {
		return mFolder.getName();
	}

	@Override
	public String getId() {
		return mFolder.getId();
	}

	@Override
	public VFSURI getURI() {
		return VFSURI.create(mVfs.getUID(), mFolder.getId());
	}

	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		// A parent handed in by a listing saves a lookup through the file system's getParents.
		if (mParent != null) {
			return mParent;
		}
		List<RFolder> parents = mVfs.getParents(mFolder.getId());
		return parents.isEmpty() ? null : new VDOStreamFolder(mVfs, null, parents.get(0));
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	public List<VirtualDataObject> getChildren() throws FileSystemException {
		List<VirtualDataObject> list = new ArrayList<>();
		// The stored entry may be a plain folder without children, so the entry is fetched again
		// by id through getFolder.
		for (REntry e : mVfs.getFolder(mFolder.getId()).getChildren()) {
			if (e instanceof RFile) {
				list.add(new VDOStreamFile(mVfs, this, (RFile) e));
			} else {
				// RFolder.create throws IllegalArgumentException for an entry that is neither a
				// file nor a folder.
				list.add(new VDOStreamFolder(mVfs, this, RFolder.create(e)));
			}
		}
		return mVfs.sort(list);
	}

	@Override
	public VirtualDataObject getChild(String id) throws FileSystemException {
		// This is a linear match on getId. If two children share an id, the first one in sorted
		// order wins.
		for (VirtualDataObject c : getChildren()) {
			if (c.getId().equals(id)) {
				return c;
			}
		}
		// An unknown id throws here instead of returning null. hasChild is the check that does not
		// throw.
		throw new FileSystemException("no child " + id + " in " + getURI());
	}

	@Override
	public boolean hasChild(String id) throws FileSystemException {
		for (VirtualDataObject c : getChildren()) {
			if (c.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public VirtualFileSystem getContext() {
		return mVfs;
	}

	@Override
	public <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException {
		// Always throws, matching hasAbstraction, which answers false for every class.
		throw new UnkownAbstractionException(this, clazz);
	}

	@Override
	public <E> boolean hasAbstraction(Class<E> clazz) {
		return false;
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean isDestroyed() {
		return mVfs.isDestroyed();
	}

	@Override
	public String toString() {
		return "VDOStreamFolder(" + getURI() + ")";
	}
}
