package de.brilaro.vfs.scaff;

/**
 * A file system that can push local changes to its service.
 */
public interface OperationSync {
	void syncToRemote();
}
