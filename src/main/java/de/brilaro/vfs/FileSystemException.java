package de.brilaro.vfs;

/**
 * A failure of a virtual file system.
 */
public class FileSystemException extends RuntimeException {
	public FileSystemException(String message) {
		super(message);
	}

	public FileSystemException(Throwable cause) {
		super(cause);
	}

	public FileSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
