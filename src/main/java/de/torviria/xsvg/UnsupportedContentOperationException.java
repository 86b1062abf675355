package de.torviria.xsvg;

/**
 * Thrown when a document or one of its contents does not allow the requested operation.
 */
public class UnsupportedContentOperationException extends CeWeSVGDocumentException {
	private static final long serialVersionUID = 1L;

	private final ContentOperation operation;

	public UnsupportedContentOperationException(ContentOperation operation, String message) {
		super(message);
		this.operation = operation;
	}

	public ContentOperation getOperation() {
		return operation;
	}
}
