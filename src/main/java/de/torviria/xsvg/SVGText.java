/*
 * Declares one text element of a document: its text, its default-text flags, style
 * synchronization, and the edits move, setSize and delete. Those edits may throw
 * UnsupportedContentOperationException, and getSupportedOperations reports the ContentOperation
 * values of the text.
 */
package de.torviria.xsvg;

import java.util.Set;

/** A text or text area of a document. */
public interface SVGText extends Cloneable {

	SVGText clone() throws CloneNotSupportedException;

	String getContentId();

	CeWeSVGLayer getParent();

	String getText();

	void setText(String text);

	boolean isTextArea();

	boolean hasDefaultText();

	boolean hasInitialText();

	void setDefaultText(String text);

	void setIsDefaultText(boolean isDefaultText);

	void synchronizeTextStyle();

	Set<ContentOperation> getSupportedOperations();

	/**
	 * Returns an SVGText, so a move can be chained with further calls.
	 */
	SVGText move(float x, float y) throws UnsupportedContentOperationException;

	void setSize(float width, float height) throws UnsupportedContentOperationException;

	void delete() throws UnsupportedContentOperationException;

	ViewportRotation getRotationOfContent();

	/** @return a document that shows this text only */
	CeWeSVGDocument getTextOnlyDocument();
}
