package de.brilaro.vfs;

/**
 * A file system with a local cache that can be emptied.
 */
public interface OperationClearCache {
	void clearCache();
}
