/*
 * Holds the file system, URI, name and read-only flag of a leaf object and answers every tree
 * query as an object without children. The parent is found by cutting the URI path at its last
 * slash and asking the file system to wrap that path. destroy only sets the flag that isDestroyed
 * reports.
 */
package de.brilaro.vfs;

import java.util.Collections;
import java.util.List;

/**
 * Base of a data object without children: it knows its file system, URI and name.
 */
public abstract class AbsDataObject implements VirtualDataObject {
	private final VirtualFileSystem mContext;
	private final VFSURI mUri;
	private final String mName;
	private final boolean mReadonly;
	private boolean mDestroyed;

	protected AbsDataObject(VirtualFileSystem context, VFSURI uri, String name, boolean readonly) {
		mContext = context;
		mUri = uri;
		mName = name;
		mReadonly = readonly;
	}

	public String getName() {
		return mName;
	}

	public boolean isReadonly() {
		return mReadonly;
	}

	@Override
	public String getId() {
		// The id is the whole path, leading slash included, e.g. "/a/b.txt".
		return mUri.getPath();
	}

	@Override
	public VFSURI getURI() {
		return mUri;
	}

	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		// For "/a/b.txt" the slash is at 2 and the parent is "/a". For "/a" or "/" it is at 0, so
		// an object directly under the root gets null, not the root.
		int slash = mUri.getPath().lastIndexOf('/');
		return slash <= 0 ? null : mContext.wrap(VFSURI.create(mUri.getUID(), mUri.getPath().substring(0, slash)));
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
		// Always throws, since the object never has children.
		throw new FileSystemException("no child " + id + " in " + mUri);
	}

	@Override
	public boolean hasChild(String id) {
		return false;
	}

	@Override
	public VirtualFileSystem getContext() {
		return mContext;
	}

	@Override
	public void destroy() throws Exception {
		mDestroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + mUri + ")";
	}
}
