package de.torviria.xsvg;

/**
 * Signals a layout that can not be applied.
 */
public class LayoutException extends CeWeSVGDocumentException {
	private static final long serialVersionUID = 1L;

	public LayoutException(String message) {
		super(message);
	}
}
