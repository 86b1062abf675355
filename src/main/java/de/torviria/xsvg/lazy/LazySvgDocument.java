/*
 * Stands in for a template document that is read from its file only when a caller first needs
 * content. Until then the metadata answers descriptive queries, and the default text and style
 * sheet title are kept in fields and applied during loading. Until then getAccessKey also asks the
 * provider for a key computed earlier. Each method that needs content goes through
 * getInitializedDocument, which loads once and caches the result. After that the loaded document
 * answers every query, while the kept settings stay as they were last set.
 */
package de.torviria.xsvg.lazy;

import de.brilaro.awt.Color;
import de.brilaro.core.collections.MultiKey;
import de.brilaro.core.graphics.Dimension;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.SVGClickArea;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.TextTranslator;
import de.torviria.xsvg.UnsupportedContentOperationException;
import de.torviria.xsvg.Video;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.factory.DocumentFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * A document that is loaded on first use. Until then it answers from its metadata, keeps the
 * default text and style sheet choice to apply when it loads, and takes its access key from a
 * provider.
 */
public class LazySvgDocument implements CeWeSVGDocument {

	/**
	 * Answers queries before loading and supplies the URI the document is loaded from.
	 */
	private final CeWeSVGDocumentMetadata metadata;
	/**
	 * May be null; getAccessKey then always loads the document.
	 */
	private final AccessKeyProvider provider;
	/**
	 * Null until initialize or the copy constructor sets it; nothing in this class sets it back to
	 * null, so once loaded the wrapper stays loaded.
	 */
	private CeWeSVGDocument document;
	/**
	 * Kept across loading: applied when the document loads, and part of the key built by
	 * createKey.
	 */
	private String defaultText;
	/**
	 * Null means no title was chosen; before loading, getCurrentCSSTitle then falls back to the
	 * metadata default.
	 */
	private String cssTitle;

	public LazySvgDocument(CeWeSVGDocumentMetadata metadata, AccessKeyProvider provider) {
		this.metadata = metadata;
		this.provider = provider;
	}

	/** Copies an unloaded document's settings; a loaded document is deep copied. */
	public LazySvgDocument(LazySvgDocument other) {
		// Metadata and provider are shared by reference with the source, not copied.
		this.metadata = other.metadata;
		this.provider = other.provider;
		this.defaultText = other.defaultText;
		this.cssTitle = other.cssTitle;
		// Deep copying keeps the copy from changing the source's loaded content.
		this.document = other.document == null ? null : other.document.deepCopy();
	}

	/**
	 * Synchronized on the same lock as initialize, so the check sees a document stored by a load
	 * on another thread.
	 */
	public synchronized boolean isInitialized() {
		return document != null;
	}

	/** Loads the document if needed and applies the kept settings. */
	protected synchronized CeWeSVGDocument initialize() {
		// Check and load run under the lock, so concurrent first callers read the file only once.
		if (document == null) {
			CeWeSVGDocument loaded = createCeWeSVGDocument(metadata);
			// Settings are applied before the field is assigned, so no caller gets a loaded
			// document without them; a null setting leaves the document as it was read.
			if (defaultText != null) {
				loaded.setDefaultText(defaultText);
			}
			if (cssTitle != null) {
				loaded.setCSSByTitle(cssTitle);
			}
			document = loaded;
		}
		return document;
	}

	/**
	 * Reads the file at the metadata URI; new File rejects a URI that is not an absolute file URI
	 * with IllegalArgumentException. The checked load failure is wrapped in IllegalStateException
	 * so the delegating methods, most of which declare no checked exceptions, can pass it on.
	 */
	protected CeWeSVGDocument createCeWeSVGDocument(CeWeSVGDocumentMetadata metadata) {
		try {
			return DocumentFactory.createCeWeSVGDocument(new File(metadata.getDocumentURI()));
		} catch (CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Single entry for content access; a subclass can override it or createCeWeSVGDocument to
	 * change how the document is obtained.
	 */
	protected CeWeSVGDocument getInitializedDocument() {
		return initialize();
	}

	/** @return true if the loaded document no longer shows its default content */
	protected boolean isModified() {
		// An unloaded document counts as unmodified, and so does a loaded one that still shows its
		// default content.
		return isInitialized() && !document.hasDefaultContent();
	}

	/** @return the key of the unloaded document for the access key provider */
	protected MultiKey createKey() {
		// The key combines the URI with both kept settings, so the provider can tell apart
		// documents that differ only in text or style sheet choice.
		return new MultiKey(new Object[] { metadata.getDocumentURI(), defaultText, cssTitle });
	}

	@Override
	public String getAccessKey() {
		// A known key is used only while the content is unmodified; otherwise, or when the
		// provider is null or returns null, the document is loaded and computes its own key.
		// Example: with no provider, the first call reads the file.
		if (!isModified()) {
			String key = provider == null ? null : provider.getAccessKey(createKey());
			if (key != null) {
				return key;
			}
		}
		return getInitializedDocument().getAccessKey();
	}

	public String getDefaultText() {
		return defaultText;
	}

	@Override
	public CeWeSVGDocument setDefaultText(String text) {
		// Kept first, so a later load, copy or key uses it; an already loaded document also
		// receives it now.
		this.defaultText = text;
		if (isInitialized()) {
			document.setDefaultText(text);
		}
		// Returns this wrapper, not the loaded document.
		return this;
	}

	@Override
	public CeWeSVGDocument clone() {
		// Clone is the same as deepCopy and does not use Object.clone.
		return deepCopy();
	}

	@Override
	public CeWeSVGDocument deepCopy() {
		// A loaded source yields the loaded document's own copy, not a LazySvgDocument; an
		// unloaded one yields a new unloaded wrapper without reading the file.
		return isInitialized() ? document.deepCopy() : new LazySvgDocument(this);
	}

	@Override
	public CeWeSVGDocumentMetadata extractMetadata() {
		// Before loading, returns the metadata instance itself.
		return isInitialized() ? document.extractMetadata() : metadata;
	}

	@Override
	public URI getDocumentURI() {
		// Always taken from the metadata, so it never triggers a load.
		return metadata.getDocumentURI();
	}

	/**
	 * Descriptive getters like this one ask the loaded document when there is one and the metadata
	 * otherwise, without loading.
	 */
	@Override
	public String getTemplateID() {
		return isInitialized() ? document.getTemplateID() : metadata.getTemplateID();
	}

	@Override
	public String getDesignID() {
		return isInitialized() ? document.getDesignID() : metadata.getDesignID();
	}

	@Override
	public Long getDesignElementID() {
		return isInitialized() ? document.getDesignElementID() : metadata.getDesignElementID();
	}

	@Override
	public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
		return isInitialized() ? document.getCeWeSVGSubCategories() : metadata.getCeWeSVGSubCategories();
	}

	@Override
	public Set<String> getSubCategories() {
		return isInitialized() ? document.getSubCategories() : metadata.getSubCategories();
	}

	@Override
	public List<String> getCSSTitles() {
		return isInitialized() ? document.getCSSTitles() : metadata.getCSSTitles();
	}

	@Override
	public int getNumberOfCSS() {
		// Counts through getCSSTitles, so it also avoids loading.
		return getCSSTitles().size();
	}

	@Override
	public URI getCSSURIByTitle(String title) {
		return isInitialized() ? document.getCSSURIByTitle(title) : metadata.getCSSURIByTitle(title);
	}

	@Override
	public String getDefaultCSSTitle() {
		return isInitialized() ? document.getDefaultCSSTitle() : metadata.getDefaultCSSTitle();
	}

	@Override
	public URI getDefaultCSSURI() {
		return isInitialized() ? document.getDefaultCSSURI() : metadata.getDefaultCSSURI();
	}

	@Override
	public String getCurrentCSSTitle() {
		if (isInitialized()) {
			return document.getCurrentCSSTitle();
		}
		// Before loading, a title set through setCSSByTitle wins over the metadata default.
		return cssTitle != null ? cssTitle : metadata.getDefaultCSSTitle();
	}

	@Override
	public void setCSSByTitle(String title) {
		// Kept so it is applied on load; an already loaded document gets it directly as well.
		this.cssTitle = title;
		if (isInitialized()) {
			document.setCSSByTitle(title);
		}
	}

	@Override
	public EnumSet<ViewportRotation> getSupportedViewportRotations() {
		return isInitialized() ? document.getSupportedViewportRotations() : metadata.getSupportedViewportRotations();
	}

	@Override
	public EnumSet<ViewportRotation> getAllowedViewportRotations() {
		// Before loading, allowed rotations are taken to be all supported rotations.
		return isInitialized() ? document.getAllowedViewportRotations() : getSupportedViewportRotations();
	}

	@Override
	public ViewportRotation getDefaultViewportRotation() {
		return isInitialized() ? document.getDefaultViewportRotation() : metadata.getDefaultViewportRotation();
	}

	@Override
	public boolean isLandscape() {
		return isInitialized() ? document.isLandscape() : metadata.isLandscape();
	}

	@Override
	public boolean hasDefaultContent() {
		// An unloaded document is treated as showing default content.
		return !isInitialized() || document.hasDefaultContent();
	}

	@Override
	public int getNumberOfImageAreas() {
		return isInitialized() ? document.getNumberOfImageAreas() : metadata.getNumberOfImageAreas();
	}

	@Override
	public boolean isCustomFillSupport() {
		return isInitialized() ? document.isCustomFillSupport() : metadata.isCustomFillSupport();
	}

	@Override
	public Map<String, String> getTemplateProperties() {
		return isInitialized() ? document.getTemplateProperties() : metadata.getTemplateProperties();
	}

	@Override
	public CeWeSVGDocument applyLayout(Layout layout) throws CeWeSVGDocumentException {
		// This and the following methods need content and load the document on first call, which
		// throws IllegalStateException if the file cannot be read.
		return getInitializedDocument().applyLayout(layout);
	}

	@Override
	public boolean hasLayoutSupport() {
		return getInitializedDocument().hasLayoutSupport();
	}

	@Override
	public Layout getAppliedLayout() {
		return getInitializedDocument().getAppliedLayout();
	}

	@Override
	public boolean containsImage(File file) {
		return getInitializedDocument().containsImage(file);
	}

	@Override
	public CeWeSVGDocument setDefaultImage(File defaultImage) {
		// Returns what the loaded document returns, not this wrapper.
		return getInitializedDocument().setDefaultImage(defaultImage);
	}

	@Override
	public File getDefaultImage() {
		return getInitializedDocument().getDefaultImage();
	}

	@Override
	public void setDefaultTexts(TextTranslator translator) {
		// Changes only the loaded document; the kept default text, and with it createKey, is
		// unaffected.
		getInitializedDocument().setDefaultTexts(translator);
	}

	@Override
	public CeWeSVGDocument setDefaultToAllImages(File file) {
		// Like setDefaultImage, returns the loaded document's result.
		return getInitializedDocument().setDefaultToAllImages(file);
	}

	@Override
	public void replaceAllImages(File file) {
		getInitializedDocument().replaceAllImages(file);
	}

	@Override
	public void removeDefaultImagesAndText() {
		getInitializedDocument().removeDefaultImagesAndText();
	}

	@Override
	public Date getModificationDate() {
		return getInitializedDocument().getModificationDate();
	}

	@Override
	public String getCategory() {
		return getInitializedDocument().getCategory();
	}

	@Override
	public String[] getProducts() {
		return getInitializedDocument().getProducts();
	}

	@Override
	public void setDesignElementID(Long designElementID) {
		// Goes to the loaded document, which getDesignElementID answers from afterwards.
		getInitializedDocument().setDesignElementID(designElementID);
	}

	@Override
	public String getReferencesContentId() {
		return getInitializedDocument().getReferencesContentId();
	}

	@Override
	public Collection<String> getPriceClasses() {
		return getInitializedDocument().getPriceClasses();
	}

	@Override
	public boolean hasVariants() {
		return getInitializedDocument().hasVariants();
	}

	@Override
	public void setHasVariants(boolean hasVariants) {
		getInitializedDocument().setHasVariants(hasVariants);
	}

	@Override
	public Document getDom() {
		return getInitializedDocument().getDom();
	}

	@Override
	public void setDom(Document document) throws CeWeSVGDocumentException {
		// The parameter shadows the field; the DOM is handed to the loaded document.
		getInitializedDocument().setDom(document);
	}

	@Override
	public void writeSVGDocument(OutputStream os) throws CeWeSVGDocumentException {
		getInitializedDocument().writeSVGDocument(os);
	}

	@Override
	public void writeViewportSVGDocument(OutputStream os) throws CeWeSVGDocumentException {
		getInitializedDocument().writeViewportSVGDocument(os);
	}

	@Override
	public List<URI> getPageURIs() {
		return getInitializedDocument().getPageURIs();
	}

	@Override
	public boolean isMultiPageDocument() {
		return getInitializedDocument().isMultiPageDocument();
	}

	@Override
	public void setCSSFile(File file) throws CeWeSVGDocumentException {
		getInitializedDocument().setCSSFile(file);
	}

	@Override
	public void setCSSURI(URI uri) {
		// Does not touch the kept style sheet title, so createKey is unaffected.
		getInitializedDocument().setCSSURI(uri);
	}

	@Override
	public Color getCustomFill() {
		return getInitializedDocument().getCustomFill();
	}

	@Override
	public void setCustomFill(Color color) {
		getInitializedDocument().setCustomFill(color);
	}

	@Override
	public CeWeSVGLayer getLayer(int n) {
		return getInitializedDocument().getLayer(n);
	}

	@Override
	public int getLayerCount() {
		return getInitializedDocument().getLayerCount();
	}

	@Override
	public List<? extends CeWeSVGLayer> getLayers() {
		return getInitializedDocument().getLayers();
	}

	@Override
	public void updateLayers() throws CeWeSVGDocumentException {
		getInitializedDocument().updateLayers();
	}

	@Deprecated
	@Override
	public List<SVGImage> getImages() {
		return getInitializedDocument().getImages();
	}

	@Override
	public List<SVGImage> getImages(EnumSet<SVGImage.ImageType> types) {
		return getInitializedDocument().getImages(types);
	}

	@Override
	public SVGImage getImageByContentId(String contentID) {
		return getInitializedDocument().getImageByContentId(contentID);
	}

	@Override
	public void useHiResImages() {
		// Switching image resolution loads the document even if it was only queried through
		// metadata before.
		getInitializedDocument().useHiResImages();
	}

	@Override
	public void usePreviewImages() {
		getInitializedDocument().usePreviewImages();
	}

	@Override
	public List<? extends SVGText> getTexts() {
		return getInitializedDocument().getTexts();
	}

	@Override
	public SVGText getTextByContentId(String contentID) {
		return getInitializedDocument().getTextByContentId(contentID);
	}

	@Override
	public SVGText createTextArea() throws UnsupportedContentOperationException {
		return getInitializedDocument().createTextArea();
	}

	@Override
	public void deleteTextByContentId(String contentID) throws UnsupportedContentOperationException {
		getInitializedDocument().deleteTextByContentId(contentID);
	}

	@Override
	public Set<ContentOperation> getSupportedOperations() {
		return getInitializedDocument().getSupportedOperations();
	}

	@Override
	public Rectangle getBoundingBoxForText(float trimmingMargin) {
		return getInitializedDocument().getBoundingBoxForText(trimmingMargin);
	}

	@Override
	public List<SVGClickArea> getClickAreas() {
		return getInitializedDocument().getClickAreas();
	}

	@Override
	public SVGClickArea getClickAreaByContentId(String contentID) {
		return getInitializedDocument().getClickAreaByContentId(contentID);
	}

	@Override
	public List<Video> getVideos() {
		return getInitializedDocument().getVideos();
	}

	@Override
	public int getNumberOfVideos() {
		return getInitializedDocument().getNumberOfVideos();
	}

	@Override
	public Video getVideoByClickId(String clickId) {
		return getInitializedDocument().getVideoByClickId(clickId);
	}

	@Override
	public File getThumbnail() {
		return getInitializedDocument().getThumbnail();
	}

	@Override
	public boolean hasThumbnail() {
		return getInitializedDocument().hasThumbnail();
	}

	@Override
	public de.torviria.xsvg.Dimension getPixelPageSize(boolean retainAspectRatio) {
		// Returns the xsvg Dimension, written out in full because the imported Dimension is a
		// different type.
		return getInitializedDocument().getPixelPageSize(retainAspectRatio);
	}

	@Override
	public de.torviria.xsvg.Dimension getMMPageSize(boolean retainAspectRatio) {
		return getInitializedDocument().getMMPageSize(retainAspectRatio);
	}

	@Override
	public Dimension getFittingPixelPageSize(Dimension maxBounds) {
		// Uses the imported Dimension type, unlike getPixelPageSize.
		return getInitializedDocument().getFittingPixelPageSize(maxBounds);
	}

	@Override
	public Dimension getFittingPixelPageSize(Dimension maxBounds, boolean retainAspectRatio) {
		return getInitializedDocument().getFittingPixelPageSize(maxBounds, retainAspectRatio);
	}

	@Override
	public double getPixelToMMScale() {
		return getInitializedDocument().getPixelToMMScale();
	}

	@Override
	public float getRenderResolution() {
		return getInitializedDocument().getRenderResolution();
	}

	@Override
	public float getSVGResolution() {
		return getInitializedDocument().getSVGResolution();
	}

	@Override
	public float getScaleForMaxDimension(float maxWidth, float maxHeight, boolean retainAspectRatio) {
		return getInitializedDocument().getScaleForMaxDimension(maxWidth, maxHeight, retainAspectRatio);
	}

	@Override
	public float getScaleForMaxHeight(float maxHeight, boolean retainAspectRatio) {
		return getInitializedDocument().getScaleForMaxHeight(maxHeight, retainAspectRatio);
	}

	@Override
	public float getScaleForMaxWidth(float maxWidth, boolean retainAspectRatio) {
		return getInitializedDocument().getScaleForMaxWidth(maxWidth, retainAspectRatio);
	}

	@Override
	public float[] getTrimmingMM() {
		return getInitializedDocument().getTrimmingMM();
	}

	@Override
	public Point getTrimmingOrigin() {
		return getInitializedDocument().getTrimmingOrigin();
	}

	@Override
	public ViewportRotation getViewportRotation() {
		// Rotation state lives only in the loaded document; the wrapper keeps none.
		return getInitializedDocument().getViewportRotation();
	}

	@Override
	public boolean setViewportRotation(ViewportRotation rotation) {
		return getInitializedDocument().setViewportRotation(rotation);
	}

	@Override
	public ViewportRotation getProductionRotation() {
		return getInitializedDocument().getProductionRotation();
	}
}
