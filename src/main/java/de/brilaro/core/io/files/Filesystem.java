package de.brilaro.core.io.files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process wide file locks (many readers or one writer per file) and recursive deletion.
 */
public final class Filesystem {
	private static final Filesystem INSTANCE = new Filesystem();

	private final Map<String, ReentrantReadWriteLock> mLocks = new HashMap<>();

	private Filesystem() {
	}

	public static Filesystem getInstance() {
		return INSTANCE;
	}

	private synchronized ReentrantReadWriteLock lock(File f) {
		String key;
		try {
			key = f.getCanonicalPath();
		} catch (IOException e) {
			key = f.getAbsolutePath();
		}
		ReentrantReadWriteLock l = mLocks.get(key);
		if (l == null) {
			l = new ReentrantReadWriteLock();
			mLocks.put(key, l);
		}
		return l;
	}

	public void lockRead(File f) {
		lock(f).readLock().lock();
	}

	public void unlockRead(File f) {
		lock(f).readLock().unlock();
	}

	public void lockWrite(File f) {
		lock(f).writeLock().lock();
	}

	public void unlockWrite(File f) {
		lock(f).writeLock().unlock();
	}

	/**
	 * Deletes the file, or the folder with all it contains (symbolic links are not followed).
	 *
	 * @return false if something could not be deleted
	 */
	public boolean deleteRecursive(File f) {
		if (f == null || !f.exists() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
			return true;
		}
		boolean ok = true;
		if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath())) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File c : children) {
					ok &= deleteRecursive(c);
				}
			}
		}
		return f.delete() && ok;
	}
}
