package de.torviria.xsvg;

/**
 * Signals that an SVG document can not be read, is not valid for the requested use or can not be
 * written.
 */
public class CeWeSVGDocumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public CeWeSVGDocumentException(String message) {
		super(message);
	}

	public CeWeSVGDocumentException(String message, Throwable cause) {
		super(message, cause);
	}

	public CeWeSVGDocumentException(Throwable cause) {
		super(cause);
	}
}
