/*
 * Copies the values of a document once, in the constructor, so they can be read and serialized
 * later without it. Getters return the stored values, except that the CSS titles and supported
 * rotations come back as new collections and the template properties as an unmodifiable view. The
 * root category names are recomputed from the stored sub categories on each call.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.ViewportRotation;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A snapshot of the metadata of a loaded document. */
public class DefaultCeWeSVGDocumentMetadata implements CeWeSVGDocumentMetadata, Serializable {
	private static final long serialVersionUID = 1L;

	/** @return the names of the root categories of the given sub categories */
	public static Set<String> getRootSubCategoryNames(Set<CeWeSVGSubCategory> subCategories) {
		Set<String> result = new HashSet<String>();
		for (CeWeSVGSubCategory category : subCategories) {
			CeWeSVGSubCategory root = category;
			while (root.getParent() != null) {
				root = root.getParent();
			}
			result.add(root.getName());
		}
		return result;
	}

	private final URI documentURI;
	private final String templateID;
	private final String designID;
	private final Long designElementID;
	private final Set<CeWeSVGSubCategory> subCategories;
	private final String defaultCSSTitle;
	private final URI defaultCSSURI;
	/**
	 * Keeps titles in the order the document lists them; a repeated title keeps its first position
	 * but takes the last URI.
	 */
	private final LinkedHashMap<String, URI> css = new LinkedHashMap<String, URI>();
	private final int numberOfImageAreas;
	private final boolean customFillSupport;
	private final boolean landscape;
	private final ViewportRotation defaultViewportRotation;
	private final EnumSet<ViewportRotation> supportedViewportRotations;
	private final Map<String, String> templateProperties;

	public DefaultCeWeSVGDocumentMetadata(CeWeSVGDocument document) {
		this.documentURI = document.getDocumentURI();
		this.templateID = document.getTemplateID();
		this.designID = document.getDesignID();
		this.designElementID = document.getDesignElementID();
		// Copied into a new set and wrapped, so later changes to the document's set are not seen
		// and callers cannot change it.
		this.subCategories = Collections.unmodifiableSet(new HashSet<CeWeSVGSubCategory>(document.getCeWeSVGSubCategories()));
		this.defaultCSSTitle = document.getDefaultCSSTitle();
		this.defaultCSSURI = document.getDefaultCSSURI();
		for (String title : document.getCSSTitles()) {
			css.put(title, document.getCSSURIByTitle(title));
		}
		this.numberOfImageAreas = document.getNumberOfImageAreas();
		this.customFillSupport = document.isCustomFillSupport();
		this.landscape = document.isLandscape();
		this.defaultViewportRotation = document.getDefaultViewportRotation();
		this.supportedViewportRotations = document.getSupportedViewportRotations();
		// A private copy; the getter hands out only an unmodifiable view of it.
		this.templateProperties = new HashMap<String, String>(document.getTemplateProperties());
	}

	@Override
	public URI getDocumentURI() {
		return documentURI;
	}

	@Override
	public String getTemplateID() {
		return templateID;
	}

	@Override
	public String getDesignID() {
		return designID;
	}

	@Override
	public Long getDesignElementID() {
		return designElementID;
	}

	@Override
	public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
		return subCategories;
	}

	@Override
	public Set<String> getSubCategories() {
		return getRootSubCategoryNames(subCategories);
	}

	@Override
	public String getDefaultCSSTitle() {
		return defaultCSSTitle;
	}

	@Override
	public URI getDefaultCSSURI() {
		return defaultCSSURI;
	}

	@Override
	public List<String> getCSSTitles() {
		// A new list on each call, in the map's order.
		return new ArrayList<String>(css.keySet());
	}

	@Override
	public URI getCSSURIByTitle(String title) {
		// A null title gives the default CSS URI; a title not in the map gives null.
		return title == null ? defaultCSSURI : css.get(title);
	}

	@Override
	public int getNumberOfImageAreas() {
		return numberOfImageAreas;
	}

	@Override
	public boolean isCustomFillSupport() {
		return customFillSupport;
	}

	@Override
	public boolean isLandscape() {
		return landscape;
	}

	@Override
	public ViewportRotation getDefaultViewportRotation() {
		return defaultViewportRotation;
	}

	@Override
	public EnumSet<ViewportRotation> getSupportedViewportRotations() {
		// A copy, so callers cannot change the stored set.
		return EnumSet.copyOf(supportedViewportRotations);
	}

	@Override
	public Map<String, String> getTemplateProperties() {
		return Collections.unmodifiableMap(templateProperties);
	}
}
