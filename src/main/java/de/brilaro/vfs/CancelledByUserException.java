package de.brilaro.vfs;

/**
 * The user declined something the file system needed, e.g. to sign in.
 */
public class CancelledByUserException extends FileSystemException {
	public CancelledByUserException(String message) {
		super(message);
	}

	public CancelledByUserException(Throwable cause) {
		super(cause);
	}

	public CancelledByUserException(String message, Throwable cause) {
		super(message, cause);
	}
}
