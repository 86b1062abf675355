package de.torviria.xsvg;

/**
 * Operations a document or a content element may support.
 */
public enum ContentOperation {
	CREATE_TEXT, CREATE_IMAGE, APPLY_LAYOUT, DELETE, MOVE, RESIZE
}
