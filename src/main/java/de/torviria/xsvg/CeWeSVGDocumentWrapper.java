package de.torviria.xsvg;

/** A document that wraps another one. */
public interface CeWeSVGDocumentWrapper {
	CeWeSVGDocument getWrappedDocument();
}
