package de.brilaro.vfs.scaff;

/**
 * The user side of a file service: signs the user in and decides about failures.
 */
public interface ServiceFrontend {

	enum OnError {
		RETRY, FAIL
	}

	/**
	 * Signs the user in (may ask the user); null if the service needs no session. Throws
	 * {@link de.brilaro.vfs.scaff.exceptions.AuthenticationCancelledException} if the user
	 * declines.
	 */
	RSession authenticate(AuthContext context) throws Exception;

	/**
	 * Whether a failed call is tried again.
	 */
	OnError onRetryableError(Exception e);

	/**
	 * Told while a file is downloaded; total is -1 if unknown.
	 */
	default void onTransferProgress(de.brilaro.vfs.VFSURI uri, long transferred, long total) {
	}
}
