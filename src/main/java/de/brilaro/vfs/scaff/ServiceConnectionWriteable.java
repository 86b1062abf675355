package de.brilaro.vfs.scaff;

import java.io.IOException;

import de.brilaro.vfs.scaff.exceptions.ServiceException;

/**
 * A connection that can change the service's entries.
 */
public interface ServiceConnectionWriteable extends ServiceConnection {
	void delete(REntry entry) throws ServiceException, IOException;
}
