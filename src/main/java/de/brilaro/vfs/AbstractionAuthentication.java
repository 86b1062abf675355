package de.brilaro.vfs;

/**
 * A file system that needs the user to sign in.
 */
public interface AbstractionAuthentication {
	boolean wasAuthenticated() throws FileSystemException;

	/**
	 * Forgets the session, so the next access signs in again.
	 */
	boolean logout() throws FileSystemException;
}
