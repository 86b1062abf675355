package de.brilaro.vfs.scaff;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import de.brilaro.vfs.scaff.exceptions.AuthException;
import de.brilaro.vfs.scaff.exceptions.NetworkException;
import de.brilaro.vfs.scaff.exceptions.ServiceException;

/**
 * A connection to a file service, made by {@link VFSScaff} with the no-argument constructor of
 * its class. An {@link AuthException} from any call makes the file system sign in anew.
 */
public interface ServiceConnection {
	void open(VFSContext context, RSession session) throws NetworkException, AuthException, ServiceException;

	void close() throws Exception;

	/**
	 * The id of the root folder.
	 */
	String getRoot() throws ServiceException, IOException;

	/**
	 * The entry of the id; a folder comes with its children.
	 */
	REntry getEntry(String id) throws ServiceException, IOException;

	/**
	 * The folders above the entry, nearest first.
	 */
	List<RFolder> getParents(String id) throws ServiceException, IOException;

	/**
	 * The thumbnail of the file for the given edge length, or null if there is none.
	 */
	RThumb mapThumbnail(RFile file, int max) throws ServiceException, IOException;

	/**
	 * Writes the content of the file (or thumbnail) to the stream.
	 */
	void readStream(RFile file, OutputStream out) throws ServiceException, IOException;
}
