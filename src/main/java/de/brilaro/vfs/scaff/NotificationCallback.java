package de.brilaro.vfs.scaff;

/**
 * Told when a watched folder has changed.
 */
public interface NotificationCallback {
	void onFolderChanged(RFolder folder);
}
