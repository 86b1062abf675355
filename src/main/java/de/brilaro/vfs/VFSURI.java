package de.brilaro.vfs;

import java.io.Serializable;

/**
 * The address of a data object: the UID of its file system and a path starting with "/", written
 * as "vfs://UID/path".
 */
public final class VFSURI implements Serializable {
	private static final String SCHEME = "vfs://";

	private final String mUid;
	private final String mPath;

	private VFSURI(String uid, String path) {
		mUid = uid;
		mPath = path;
	}

	/**
	 * @param path with or without leading "/"
	 */
	public static VFSURI create(String uid, String path) {
		if (uid == null || uid.isEmpty() || uid.indexOf('/') >= 0) {
			throw new IllegalArgumentException("invalid uid " + uid);
		}
		if (path == null) {
			path = "";
		}
		return new VFSURI(uid, path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * Reads the form {@link #toString()} writes.
	 */
	public static VFSURI parse(String uri) {
		if (uri == null || !uri.startsWith(SCHEME)) {
			throw new IllegalArgumentException("not a vfs uri: " + uri);
		}
		String rest = uri.substring(SCHEME.length());
		int slash = rest.indexOf('/');
		return slash < 0 ? create(rest, "/") : create(rest.substring(0, slash), rest.substring(slash));
	}

	public String getUID() {
		return mUid;
	}

	public String getPath() {
		return mPath;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VFSURI && ((VFSURI) o).mUid.equals(mUid) && ((VFSURI) o).mPath.equals(mPath);
	}

	@Override
	public int hashCode() {
		return mUid.hashCode() * 31 + mPath.hashCode();
	}

	@Override
	public String toString() {
		return SCHEME + mUid + mPath;
	}
}
