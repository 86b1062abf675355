package de.torviria.xsvg;

/** A rectangle of a document that reacts to clicks. */
public interface SVGClickArea {
	String getContentId();

	Rectangle getBounds();
}
