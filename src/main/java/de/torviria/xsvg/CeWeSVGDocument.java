/*
 * Declares an SVG product-page template held as a DOM, with its content (layers, images, texts,
 * click areas, videos), style sheets, geometry, viewport rotation and template data.
 * setDefaultImage, setDefaultText and setDefaultToAllImages return a document, so calls can be
 * chained. extractMetadata returns a CeWeSVGDocumentMetadata whose getters repeat a subset of the
 * getters here. CeWeComposedSVG extends this type and narrows clone and deepCopy to its own type.
 */
package de.torviria.xsvg;

import de.brilaro.awt.Color;
import de.brilaro.core.graphics.Dimension;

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
 * An SVG template document of a product page: its layers, images, texts, click areas, style
 * sheets, viewport (trimming and rotation) and template information.
 */
public interface CeWeSVGDocument extends Cloneable {

	CeWeSVGDocument clone();

	CeWeSVGDocument deepCopy();

	/**
	 * Layout.getLayoutAreas may throw LayoutException, which is a subclass of the declared
	 * CeWeSVGDocumentException, so it can leave this method without being wrapped.
	 */
	CeWeSVGDocument applyLayout(Layout layout) throws CeWeSVGDocumentException;

	boolean hasLayoutSupport();

	Layout getAppliedLayout();

	boolean containsImage(File file);

	CeWeSVGDocument setDefaultImage(File defaultImage);

	File getDefaultImage();

	CeWeSVGDocument setDefaultText(String text);

	void setDefaultTexts(TextTranslator translator);

	CeWeSVGDocument setDefaultToAllImages(File file);

	void replaceAllImages(File file);

	void removeDefaultImagesAndText();

	boolean hasDefaultContent();

	CeWeSVGDocumentMetadata extractMetadata();

	String getAccessKey();

	Date getModificationDate();

	String getCategory();

	String[] getProducts();

	String getTemplateID();

	String getDesignID();

	Long getDesignElementID();

	void setDesignElementID(Long designElementID);

	String getReferencesContentId();

	Collection<String> getPriceClasses();

	Set<CeWeSVGSubCategory> getCeWeSVGSubCategories();

	Set<String> getSubCategories();

	Map<String, String> getTemplateProperties();

	boolean hasVariants();

	void setHasVariants(boolean hasVariants);

	URI getDocumentURI();

	Document getDom();

	void setDom(Document document) throws CeWeSVGDocumentException;

	void writeSVGDocument(OutputStream os) throws CeWeSVGDocumentException;

	void writeViewportSVGDocument(OutputStream os) throws CeWeSVGDocumentException;

	List<URI> getPageURIs();

	boolean isMultiPageDocument();

	// style sheets

	String getDefaultCSSTitle();

	URI getDefaultCSSURI();

	List<String> getCSSTitles();

	int getNumberOfCSS();

	URI getCSSURIByTitle(String title);

	String getCurrentCSSTitle();

	void setCSSByTitle(String title);

	void setCSSFile(File file) throws CeWeSVGDocumentException;

	void setCSSURI(URI uri);

	boolean isCustomFillSupport();

	Color getCustomFill();

	void setCustomFill(Color color);

	// layers and content

	CeWeSVGLayer getLayer(int n);

	int getLayerCount();

	List<? extends CeWeSVGLayer> getLayers();

	void updateLayers() throws CeWeSVGDocumentException;

	@Deprecated
	List<SVGImage> getImages();

	/**
	 * The set filters by SVGImage.ImageType, which is CUSTOMIZABLE or FIXED.
	 */
	List<SVGImage> getImages(EnumSet<SVGImage.ImageType> types);

	SVGImage getImageByContentId(String contentID);

	int getNumberOfImageAreas();

	void useHiResImages();

	void usePreviewImages();

	List<? extends SVGText> getTexts();

	SVGText getTextByContentId(String contentID);

	/**
	 * The UnsupportedContentOperationException carries the refused ContentOperation in
	 * getOperation, to compare with what getSupportedOperations returns.
	 */
	SVGText createTextArea() throws UnsupportedContentOperationException;

	void deleteTextByContentId(String contentID) throws UnsupportedContentOperationException;

	Set<ContentOperation> getSupportedOperations();

	/**
	 * CeWeComposedSVG adds an overload of this method that takes a slot ID.
	 */
	Rectangle getBoundingBoxForText(float trimmingMargin);

	List<SVGClickArea> getClickAreas();

	SVGClickArea getClickAreaByContentId(String contentID);

	List<Video> getVideos();

	int getNumberOfVideos();

	Video getVideoByClickId(String clickId);

	File getThumbnail();

	boolean hasThumbnail();

	// geometry

	de.torviria.xsvg.Dimension getPixelPageSize(boolean retainAspectRatio);

	de.torviria.xsvg.Dimension getMMPageSize(boolean retainAspectRatio);

	Dimension getFittingPixelPageSize(Dimension maxBounds);

	Dimension getFittingPixelPageSize(Dimension maxBounds, boolean retainAspectRatio);

	double getPixelToMMScale();

	float getRenderResolution();

	float getSVGResolution();

	float getScaleForMaxDimension(float maxWidth, float maxHeight, boolean retainAspectRatio);

	float getScaleForMaxHeight(float maxHeight, boolean retainAspectRatio);

	float getScaleForMaxWidth(float maxWidth, boolean retainAspectRatio);

	float[] getTrimmingMM();

	Point getTrimmingOrigin();

	boolean isLandscape();

	EnumSet<ViewportRotation> getAllowedViewportRotations();

	EnumSet<ViewportRotation> getSupportedViewportRotations();

	ViewportRotation getDefaultViewportRotation();

	ViewportRotation getViewportRotation();

	boolean setViewportRotation(ViewportRotation rotation);

	ViewportRotation getProductionRotation();
}
