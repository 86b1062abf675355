package de.brilaro.vfs.scaff;

import de.brilaro.vfs.scaff.exceptions.ServiceException;

/**
 * A connection that tells about changes of watched folders.
 */
public interface ServiceConnectionNotifiableFolder extends ServiceConnection {
	void addWatch(RFolder folder, NotificationCallback callback) throws ServiceException;

	void removeWatch(NotificationCallback callback) throws ServiceException;
}
