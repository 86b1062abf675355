/*
 * Holds the template facts that stay usable without the DOM: IDs, sub categories, style sheets,
 * image area count, custom fill, orientation, rotations and properties.
 * CeWeSVGDocument.extractMetadata returns one, and each getter has the same name and type as a
 * CeWeSVGDocument getter.
 */
package de.torviria.xsvg;

import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What is known of a document without keeping it loaded.
 */
public interface CeWeSVGDocumentMetadata {
	URI getDocumentURI();

	String getTemplateID();

	String getDesignID();

	Long getDesignElementID();

	Set<CeWeSVGSubCategory> getCeWeSVGSubCategories();

	Set<String> getSubCategories();

	String getDefaultCSSTitle();

	URI getDefaultCSSURI();

	List<String> getCSSTitles();

	URI getCSSURIByTitle(String title);

	int getNumberOfImageAreas();

	boolean isCustomFillSupport();

	boolean isLandscape();

	ViewportRotation getDefaultViewportRotation();

	EnumSet<ViewportRotation> getSupportedViewportRotations();

	Map<String, String> getTemplateProperties();
}
