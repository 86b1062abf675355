/*
 * Provides a shared base for SVG template documents whose parsed content of type C and layers of
 * type L come from subclasses through abstract find, create and write hooks. The constructor runs
 * those hooks in a fixed order: resolutions and millimetre scale, layers and texts, style sheets,
 * price subclasses, references content ID, modification tracking keyed by an MD5 of the written
 * SVG, thumbnail, pages, viewport rotation, subcategories, fill support, design element ID and
 * template properties. Style state is a default entry, a title-to-URI map in declaration order and
 * the URI currently in effect. Content IDs live in one set that registration, removal, rebuilding
 * and new-ID generation all share.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGImageLayer;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.CeWeSVGReferenceLayer;
import de.torviria.xsvg.CeWeSVGSubCategory;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.TextTranslator;
import de.torviria.xsvg.UnsupportedContentOperationException;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.helper.MD5Helper;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.TagName;
import de.brilaro.core.graphics.Dimension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public abstract class AbstractCeWeSVGDocument<C,L extends CeWeSVGLayer> implements CeWeSVGDocument, Serializable {
	/**
	 * FILEPART_SEP joins the parts of the file-name segment in generateContentReference, and
	 * PATH_SEP joins its directory segments.
	 */
	private static final String FILEPART_SEP = "_";
	private static final String PATH_SEP = "/";
	private static final long serialVersionUID = -5866004323255484046L;
	private static final Logger LOG = LoggerFactory.getLogger(AbstractCeWeSVGDocument.class);

	/**
	 * Entry i of priceSubclass holds the value found for tag i, so that array's length and order
	 * follow this table.
	 */
	protected static final TagName[] PRICE_SUBCLASS_TAGS = { CeWeTag.REF_SUBCLASS1, CeWeTag.REF_SUBCLASS2 };
	/**
	 * Each pattern must match the whole string and captures the quoted value of one
	 * pseudo-attribute. The leading .* is greedy, so if the name occurs twice, the last occurrence
	 * wins.
	 */
	public static final Pattern HREF_PATTERN = Pattern.compile(".*href=\"([^\"]*)\".*");
	protected static final Pattern TITLE_PATTERN = Pattern.compile(".*title=\"([^\"]*)\".*");
	protected static final Pattern ALTERNATE_PATTERN = Pattern.compile(".*alternate=\"([^\"]*)\".*");

	/**
	 * Appends the same part to both builders at once, keeping the slash-joined path form and the
	 * underscore-joined file form in step.
	 */
	private static void appendPart(String part, StringBuilder builderPath, StringBuilder builderFile) {
		builderPath.append(PATH_SEP).append(part);
		builderFile.append(FILEPART_SEP).append(part);
	}

	/**
	 * Returns group 1 of a full match, or null when the text does not match, which callers treat
	 * as an absent attribute. For example, TITLE_PATTERN on a text containing title="Dark" yields
	 * Dark.
	 */
	public static final String getPseudoAttribute(Pattern pattern, String text) {
		final Matcher mat = pattern.matcher(text);
		if (mat.matches()) {
			return mat.group(1);
		}
		return null;
	}

	private URI uri;
	private C content;
	private Layout appliedLayout;
	private List<L> layers;
	private List<SVGText> texts;
	private List<URI> pagesURIs;
	private Set<String> usedCeWeContentIDs;
	private String referencesContentId;
	/**
	 * Sized from PRICE_SUBCLASS_TAGS and filled in the constructor, one entry per tag.
	 */
	private String[] priceSubclass = new String[AbstractCeWeSVGDocument.PRICE_SUBCLASS_TAGS.length];
	private float renderResolution;
	private float svgResolution;
	private ViewportWrapper viewport;
	/**
	 * Millimetres per SVG unit: 25.4 divided by the SVG resolution in units per inch.
	 */
	private double mmScale;
	private Set<CeWeSVGSubCategory> subCategories;
	/**
	 * Every titled style sheet, the titled default included, keyed by title in declaration order.
	 */
	private LinkedHashMap<String, URI> alternateStyles;
	private StyleEntry defaultStyle;
	/**
	 * URI of the style sheet in effect. Parsing sets it to the default style's URI, and it stays
	 * null when there are no style sheets.
	 */
	private URI currentStyleURI = null;
	/**
	 * Title picked through setCSSByTitle when it is not the default title, otherwise null.
	 */
	private String currentAlternateStyle = null;
	private Modification<String> modification;
	private File thumbnailFile;
	private File defaultImage;

	private boolean customFillSupport;
	private boolean hasVariants = false;
	private Long designElementID = null;

	/**
	 * Final, so it is read once in the constructor and survives updateLayers.
	 */
	private final Map<String, String> templateProperties;

	/**
	 * The order of steps matters. The content-ID set must exist before initialize and layer
	 * creation. mmScale needs the SVG resolution. The viewport and style hooks run only after the
	 * layers exist. Construction fails when fewer than minimalLayerCount layers are found.
	 */
	public AbstractCeWeSVGDocument(final C content, final URI uri, int minimalLayerCount) throws CeWeSVGDocumentException {
		this.content = content;
		this.uri = uri;

		usedCeWeContentIDs = new HashSet<String>();
		initialize();

		renderResolution = findRenderResolution();
		svgResolution = findSvgResolution();
		// With an SVG resolution of 72 units per inch, this gives 25.4 / 72, about 0.353 mm per
		// unit.
		mmScale = 25.4f / getSVGResolution();

		setLayers(minimalLayerCount);

		alternateStyles = new LinkedHashMap<String, URI>();
		defaultStyle = null;
		findAndSetStyleSheets();
		for (int i = 0; i < priceSubclass.length; i++) {
			priceSubclass[i] = findPriceSubclass(PRICE_SUBCLASS_TAGS[i]);
		}

		referencesContentId = findReferencesContentId();
		// getAccessKey runs while modification is still null, so it only hashes. The resulting key
		// seeds the tracker.
		modification = new Modification<String>(getAccessKey());
		thumbnailFile = getThumbnailInternal();
		pagesURIs = findPages();
		// Creates the viewport lazily if needed and puts it in its default rotation.
		getViewport().setViewportRotation(getViewport().getDefaultViewportRotation());
		createSubCategories();

		initCustomFillSupport();
		designElementID = getDesignElementIDFromDocument();
		templateProperties = readTemplateProperties();
	}

	/**
	 * By default this refuses, so clone() ends in IllegalStateException unless a subclass
	 * overrides this method.
	 */
	protected C cloneContent() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	protected C getContent() {
		return content;
	}

	protected void setContent(C content) {
		this.content = content;
	}

	/**
	 * Reads each processing instruction's href, resolved against the document URI, along with its
	 * title and alternate pseudo-attributes. A titled entry whose alternate value is not yes
	 * becomes the default, and a second such entry throws. Every titled entry, default or
	 * alternate, is also added to alternateStyles. For example, untitled a.css, then Light b.css,
	 * then Dark c.css with alternate=yes gives default Light and map {Light, Dark}.
	 */
	protected void findAndSetStyleSheets() throws CeWeSVGDocumentException {
		Object fallbackCssEntryPI = null;
		// Placeholder default with an empty title, used only if no titled default turns up.
		final StyleEntry defaultStyleEntry = new StyleEntry("", null);
		for (Object processingInstruction : getProcessingInstructions()) {
			final String cssEntry = getProcessingInstruction(processingInstruction);
			URI value;
			{
				String href = getPseudoAttribute(HREF_PATTERN, cssEntry);
				try {
					value = new URI(href);
					// Relative hrefs are resolved against the document URI, so they are taken
					// relative to the SVG's own location.
					value = getDocumentURI().resolve(value);
				} catch (URISyntaxException e) {
					throw new CeWeSVGDocumentException(String.format("Could not resolve CSS style URI \"%s\" in document %s!", href, getDocumentURI()), e);
				}
			}
			final String key = getPseudoAttribute(TITLE_PATTERN, cssEntry);
			final String isAlternate = getPseudoAttribute(ALTERNATE_PATTERN, cssEntry);
			// the first untitled style sheet is the fallback default
			if (fallbackCssEntryPI == null && key == null) {
				defaultStyleEntry.setValue(value);
				fallbackCssEntryPI = processingInstruction;
			}
			if (key != null) {
				if (!"yes".equals(isAlternate)) {
					// The check relies on defaultStyle being null when parsing starts, which the
					// constructor ensures.
					if (this.getDefaultStyle() != null) {
						throw new CeWeSVGDocumentException("more than one default CSS file defined");
					}
					this.setDefaultStyle(new StyleEntry(key, value));
					setDefaultProcessingInstruction(processingInstruction);
				}
				this.addStyle(key, value);
			}
		}
		// Runs after the loop so that a titled default anywhere in the list beats an earlier
		// untitled sheet.
		if (this.getDefaultStyle() == null && fallbackCssEntryPI != null) {
			this.setDefaultStyle(defaultStyleEntry);
			setDefaultProcessingInstruction(fallbackCssEntryPI);
		}
		if (this.getDefaultStyle() != null) {
			setCurrentStyleURI(this.getDefaultStyle().getValue());
		}
	}

	/**
	 * Turns each name from findSubCategories into a subcategory object. Equal objects collapse
	 * into one set entry.
	 */
	private void createSubCategories() {
		final List<String> findSubCategories = findSubCategories();
		subCategories = new HashSet<CeWeSVGSubCategory>(findSubCategories.size());
		for (String subCategory : findSubCategories) {
			subCategories.add(createSubCategory(subCategory));
		}
	}

	/**
	 * Records a content ID and throws if it was already recorded. updateLayers clears the set, and
	 * removeCeWeContentId frees single entries, so an ID can be registered again after its owner
	 * is removed.
	 */
	public void checkUniqueContentID(String contentID) throws CeWeSVGDocumentException {
		if (usedCeWeContentIDs.contains(contentID)) {
			throw new CeWeSVGDocumentException(String.format("content_id values must be unique, but %s has been used more than once (in %s)", contentID, getDocumentURI().toString()));
		} else {
			usedCeWeContentIDs.add(contentID);
		}
	}

	/**
	 * Starts from a shallow Object.clone, then gives the copy its own content, layers, texts,
	 * styles, price subclasses, content-ID set, modification and page list. Layers are cloned
	 * first so each cloned text can be attached to the cloned layer at the index its original
	 * parent has. Subcategory objects, URIs and the thumbnail and default image files are shared.
	 * A CloneNotSupportedException, such as the one from the default cloneContent, becomes
	 * IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AbstractCeWeSVGDocument<C, L> clone() {
		try {
			final AbstractCeWeSVGDocument<C, L> that = (AbstractCeWeSVGDocument<C, L>) super.clone();
			that.content = cloneContent();
			that.layers = new ArrayList<L>();
			for (L layer : layers) {
				CeWeSVGLayer c = layer.clone();
				// Only clones of the default layer class are pointed at the new document. Other
				// layer types keep whatever parent their own clone gave them.
				if (c instanceof DefaultCeWeSVGLayer) {
					((DefaultCeWeSVGLayer) c).setParent(that);
				}
				that.layers.add((L) c);
			}
			that.texts = new ArrayList<SVGText>();
			for (SVGText text : texts) {
				AbstractCeWeSVGText c = (AbstractCeWeSVGText) text.clone();
				// Each text must clone to the abstract text class, and the layer at the matching
				// index must be a default layer, or the casts fail. A parent missing from this
				// document's list gives index -1, and getLayer throws.
				c.setParent((DefaultCeWeSVGLayer) that.getLayer(getLayerNumber(text.getParent())));
				that.texts.add(c);
			}
			that.subCategories = new HashSet<CeWeSVGSubCategory>();
			for (CeWeSVGSubCategory sub : subCategories) {
				that.subCategories.add(sub);
			}
			that.viewport = this.viewport.clone();
			if (defaultStyle != null) {
				that.defaultStyle = defaultStyle.clone();
			}
			that.alternateStyles = new LinkedHashMap<String, URI>();
			for (Map.Entry<String, URI> entry : alternateStyles.entrySet()) {
				that.alternateStyles.put(entry.getKey(), entry.getValue());
			}
			that.priceSubclass = priceSubclass.clone();
			that.usedCeWeContentIDs = new HashSet<String>();
			for (String usedCeWeContentID : usedCeWeContentIDs) {
				that.usedCeWeContentIDs.add(usedCeWeContentID);
			}
			that.modification = this.modification.clone();
			that.pagesURIs = new ArrayList<URI>();
			for (URI pageURI : pagesURIs) {
				that.pagesURIs.add(pageURI);
			}
			return that;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean containsImage(File file) {
		// Only customizable images count. The argument is made absolute before File.equals, which
		// compares path strings, not file contents.
		for (SVGImage image : this.getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE))) {
			if (image.getImageFile().equals(file.getAbsoluteFile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a fresh document through the subclass copy(), then transfers this document's style
	 * selection, default image, rotation, modification date, image types, default-text flags,
	 * image runtime attributes, variants flag, design element ID and applied layout. Runtime
	 * attributes are captured before copy() so they come from this document. The content-ID
	 * lookups expect the copy to hold the same IDs; a missing one yields null and a
	 * NullPointerException.
	 */
	@Override
	public AbstractCeWeSVGDocument<C, L> deepCopy() {
		final Map<String, ImageRuntimeAttributes> attributes = ImageRuntimeAttributes.storeImageRuntimeAttributes(this);

		final AbstractCeWeSVGDocument<C, L> that = this.copy();

		if (this.getDefaultStyle() != null) {
			that.setDefaultStyle(new StyleEntry(this.getDefaultStyle().getKey(), this.getDefaultStyle().getValue()));
			that.setCSSURI(this.getCSSURI());
		}
		that.setDefaultImage(this.getDefaultImage());
		that.getViewport().setViewportRotation(this.getViewportRotation());
		that.getModification().set(this.getModification());

		for (SVGImage image : this.getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
			that.getImageByContentId(image.getContentId()).setImageType(image.getImageType());
		}

		for (SVGText text : this.getTexts()) {
			that.getTextByContentId(text.getContentId()).setIsDefaultText(text.hasDefaultText());
		}

		ImageRuntimeAttributes.restoreImageRuntimeAtrributes(attributes, that, true);
		that.hasVariants = this.hasVariants;

		that.designElementID = this.designElementID;
		that.appliedLayout = this.appliedLayout;
		return that;
	}

	/**
	 * create a copy of this document
	 */
	protected abstract AbstractCeWeSVGDocument<C, L> copy();

	@Override
	public boolean equals(Object obj) {
		// Documents are equal when their URIs match and their toString forms (URI plus written
		// SVG) match, so every call writes both documents. hashCode uses only the URI, which keeps
		// hash codes of equal documents equal.
		if (obj != null && obj instanceof CeWeSVGDocument) {
			final CeWeSVGDocument that = (CeWeSVGDocument) obj;
			if (!getDocumentURI().equals(that.getDocumentURI())) {
				return false;
			}
			return this.toString().equals(that.toString());
		}
		return false;
	}

	@Override
	public CeWeSVGDocumentMetadata extractMetadata() {
		return new DefaultCeWeSVGDocumentMetadata(this);
	}

	/**
	 * Produces $CONTENT/tmpl/subclasses.../file, where the file segment joins the references
	 * content ID, the same parts and the content ID with underscores. Example: references ID R,
	 * template T, subclasses A and B, content 7 gives $CONTENT/T/A/B/R_T_A_B_7. A null subclass is
	 * appended as the text null.
	 */
	public String generateContentReference(String tmplID, String contentID) {
		StringBuilder builderPath = new StringBuilder("$CONTENT");
		StringBuilder builderFile = new StringBuilder(referencesContentId);

		appendPart(tmplID, builderPath, builderFile);
		for (String ps : priceSubclass) {
			appendPart(ps, builderPath, builderFile);
		}

		builderPath.append(PATH_SEP).append(builderFile).append(FILEPART_SEP).append(contentID);
		return builderPath.toString();
	}

	/**
	 * Hashes the plain SVG output, written without trimming, rotation or text lines, into an MD5
	 * hex key, so the key changes whenever the written form does. Handing the key to the tracker
	 * lets it register a change, and the date it returns is dropped here. A write failure is
	 * logged, and the method returns null.
	 */
	@Override
	public String getAccessKey() {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			write(false, false, bs);
			String key = MD5Helper.md5Hex(bs);
			if (modification != null) {
				modification.getUpdatedModificationDate(key);
			}
			return key;
		} catch (CeWeSVGDocumentException e) {
			LOG.error("unable to transcode SVG document", e);
		} finally {
			try {
				bs.close();
			} catch (IOException e) {
				LOG.warn("could close output stream", e);
			}
		}
		return null;
	}

	@Override
	public EnumSet<ViewportRotation> getAllowedViewportRotations() {
		return getSupportedViewportRotations();
	}

	/**
	 * String representation of the category, this basic document represents.
	 */
	@Override
	public abstract String getCategory();

	@Override
	public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
		return Collections.unmodifiableSet(subCategories);
	}

	@Override
	public String getDefaultCSSTitle() {
		return defaultStyle != null ? defaultStyle.getKey() : null;
	}

	@Override
	public URI getDefaultCSSURI() {
		return defaultStyle != null ? defaultStyle.getValue() : null;

	}

	@Override
	public List<String> getCSSTitles() {
		// With no default style, no titles are reported even if alternates were registered.
		// Otherwise the titles come out in declaration order.
		if (defaultStyle == null) {
			return new ArrayList<String>(0);
		}
		final List<String> result = new ArrayList<String>(alternateStyles.size());
		result.addAll(alternateStyles.keySet());
		return result;
	}

	public URI getCSSURI() {
		return currentStyleURI;
	}

	@Override
	public URI getCSSURIByTitle(String title) {
		// A null title returns the current style instead of doing a lookup.
		if (title == null) {
			return currentStyleURI;
		}
		return alternateStyles.get(title);
	}

	@Override
	public String getCurrentCSSTitle() {
		// Without an explicit alternate choice, the title is derived from currentStyleURI. It is
		// the default's title when the URIs match, otherwise the first map title with an equal
		// URI, otherwise null. currentStyleURI must be non-null whenever a default style exists.
		if (currentAlternateStyle == null) {
			// no custom alternate style set, the other one has to be dominant
			if (defaultStyle != null && currentStyleURI.equals(defaultStyle.getValue())) {
				return defaultStyle.getKey();
			} else {
				for (Map.Entry<String, URI> e : alternateStyles.entrySet()) {
					if (e.getValue().equals(currentStyleURI)) {
						return e.getKey();
					}
				}
			}
			return null;
		} else {
			return currentAlternateStyle;
		}
	}

	@Override
	public File getDefaultImage() {
		return defaultImage;
	}

	@Override
	public ViewportRotation getDefaultViewportRotation() {
		return getViewport().getDefaultViewportRotation();
	}

	@Override
	public URI getDocumentURI() {
		return uri;
	}

	/**
	 * You need to implement this Method in order to retrieve the Document
	 * itself.
	 * 
	 * @return the W3C Document of this CeWeSVGDocument.
	 */
	@Override
	public abstract Document getDom();

	protected StyleEntry getDefaultStyle() {
		return defaultStyle;
	}

	protected void setDefaultStyle(StyleEntry defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	protected void clearStyles() {
		alternateStyles.clear();
	}

	/**
	 * Putting an existing title overwrites its URI but keeps its original place in the order.
	 */
	protected void addStyle(String key, URI value) {
		alternateStyles.put(key, value);
	}

	@Override
	public Dimension getFittingPixelPageSize(Dimension maxBounds) {
		return getFittingPixelPageSize(maxBounds, true);
	}

	@Override
	public Dimension getFittingPixelPageSize(Dimension maxBounds, boolean retainAspectRatio) {
		// Takes the smaller of the width and height ratios against the chosen page size, then
		// rounds. Example: a 1000x500 page into 400x400 gives ratios 0.4 and 0.8; scaling by 0.4
		// yields 400x200.
		final float scale = getScaleForMaxDimension(maxBounds.getWidth(), maxBounds.getHeight(), retainAspectRatio);
		final DefaultDimension result = new DefaultDimension(retainAspectRatio ? getViewport().getRotatedTrimmedDimension() : getViewport().getDimension());
		result.scale(scale);
		return new Dimension(result.getRoundedWidth(), result.getRoundedHeight());
	}

	@Override
	public SVGImage getImageByContentId(String contentID) {
		// Searches images of every type and returns the first match, or null if none matches.
		for (SVGImage img : getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
			if (img.getContentId().equals(contentID)) {
				return img;
			}
		}
		return null;
	}

	@Override
	@Deprecated
	public List<SVGImage> getImages() {
		return getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE));
	}

	@Override
	public List<SVGImage> getImages(EnumSet<SVGImage.ImageType> types) {
		// Only transfer layers are considered, and each must be an image layer, as the cast
		// assumes. Results keep layer order.
		List<SVGImage> images = new ArrayList<SVGImage>(layers.size());
		for (L layer : layers) {
			if (layer.isTransferLayer()) {
				final CeWeSVGImageLayer imgLayer = (CeWeSVGImageLayer) layer;
				final SVGImage image = imgLayer.getImage();
				if (types.contains(image.getImageType())) {
					images.add(image);
				}
			}
		}
		return images;
	}

	@Override
	public L getLayer(int n) {
		return layers.get(n);
	}

	@Override
	public int getLayerCount() {
		return layers.size();
	}

	/**
	 * Compares by identity, not equals, so a clone of a layer is not found. -1 means the layer is
	 * absent.
	 */
	public int getLayerNumber(CeWeSVGLayer layer) {
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i) == layer) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<L> getLayers() {
		return Collections.unmodifiableList(layers);
	}

	/**
	 * Iterates over a copy of the layer list because removeLayer changes it, and over an array of
	 * the texts because texts are removed from the live list. Texts whose parent is not the kept
	 * layer are dropped and their content IDs freed.
	 */
	protected void removeLayersBut(L layer) {
		for (CeWeSVGLayer l : new ArrayList<CeWeSVGLayer>(getLayers())) {
			if (l != layer) {
				removeLayer((L) l);
			}
		}
		SVGText[] textArray = new SVGText[getTexts().size()];
		for (SVGText text : getTexts().toArray(textArray)) {
			if (text.getParent() != layer) {
				removeCeWeContentId(text.getContentId());
				getTexts().remove(text);
			}
		}
	}

	@Override
	public DefaultDimension getMMPageSize(boolean retainAspectRatio) {
		// Pixel size times mmScale. For example, 720 units wide at 72 units per inch gives 254 mm.
		DefaultDimension result = new DefaultDimension(this.getPixelPageSize(retainAspectRatio));
		result.scale(getPixelToMMScale());
		return result;
	}

	@Override
	public Date getModificationDate() {
		// Each call writes and hashes the whole document so the tracker can compare keys.
		return modification.getUpdatedModificationDate(getAccessKey());
	}

	@Override
	public List<URI> getPageURIs() {
		return Collections.unmodifiableList(pagesURIs);
	}

	@Override
	public de.torviria.xsvg.Dimension getPixelPageSize(boolean retainAspectRatio) {
		return retainAspectRatio ? getViewport().getRotatedTrimmedDimension() : getViewport().getDimension();
	}

	@Override
	public double getPixelToMMScale() {
		return mmScale;
	}

	@Override
	public Collection<String> getPriceClasses() {
		List<String> tmp = new ArrayList<String>(layers.size());
		for (L l : layers) {
			// Both the type check and the instanceof test must pass. Results follow layer order
			// and may contain repeats.
			if (l.getType() == CeWeSVGLayer.Type.REFERENCE && l instanceof CeWeSVGReferenceLayer) {
				final CeWeSVGReferenceLayer referenceLayer = (CeWeSVGReferenceLayer) l;
				tmp.add(referenceLayer.getPriceClass());
			}
		}
		return tmp;
	}

	@Override
	public String getReferencesContentId() {
		return referencesContentId;
	}

	@Override
	public float getRenderResolution() {
		return renderResolution;
	}

	@Override
	public float getScaleForMaxDimension(float maxWidth, float maxHeight, boolean retainAspectRatio) {
		// Taking the minimum keeps both sides inside the bounds.
		final float scaleW = getScaleForMaxWidth(maxWidth, retainAspectRatio);
		final float scaleH = getScaleForMaxHeight(maxHeight, retainAspectRatio);
		return Math.min(scaleW, scaleH);
	}

	@Override
	public float getScaleForMaxHeight(float maxHeight, boolean retainAspectRatio) {
		// Float division, so a zero page height gives an infinite or NaN scale instead of an
		// exception.
		return maxHeight / (retainAspectRatio ? getViewport().getRotatedTrimmedDimension() : getViewport().getDimension()).getHeight();
	}

	@Override
	public float getScaleForMaxWidth(float maxWidth, boolean retainAspectRatio) {
		return maxWidth / (retainAspectRatio ? getViewport().getRotatedTrimmedDimension() : getViewport().getDimension()).getWidth();
	}

	@Override
	public Set<String> getSubCategories() {
		return DefaultCeWeSVGDocumentMetadata.getRootSubCategoryNames(getCeWeSVGSubCategories());
	}

	@Override
	public EnumSet<ViewportRotation> getSupportedViewportRotations() {
		return getViewport().getSupportedViewportRotations();
	}

	@Override
	public float getSVGResolution() {
		return svgResolution;
	}

	@Override
	public String getTemplateID() {
		// Derives the ID from the file name and its folder name. If the file name starts with the
		// folder name, the ID is the folder name. Otherwise it is folder_file followed directly by
		// the query, with & replaced by _. Example: /t/ab/ab.svg gives ab, and /t/ab/x.svg?p=1&q=2
		// gives ab_x.svgp=1_q=2. An IllegalArgumentException falls back to the full URI string.
		try {
			File file = new File(getDocumentURI().getPath());
			String base = file.getParentFile().getName();
			String name = file.getName();
			if (name.startsWith(base)) {
				return base;
			}
			String templateID = base + "_" + name;
			String query = getDocumentURI().getQuery();
			if (query != null && !query.isEmpty()) {
				templateID += query.replace('&', '_');
			}
			return templateID;
		} catch (IllegalArgumentException e) {
			return getDocumentURI().toString();
		}
	}

	@Override
	public List<SVGText> getTexts() {
		// Returns the live list, so changes made by callers such as removeLayersBut affect the
		// document directly.
		return texts;
	}

	@Override
	public File getThumbnail() {
		// A file that was set but no longer exists on disk counts as no thumbnail.
		if (thumbnailFile != null && thumbnailFile.exists()) {
			return thumbnailFile;
		}
		return null;
	}

	public ViewportWrapper getViewport() {
		// Created on first use. A creation failure is rethrown unchecked because callers include
		// getters that declare no checked exception.
		if (viewport == null) {
			try {
				viewport = createViewport();
			} catch (CeWeSVGDocumentException e) {
				throw new IllegalStateException(e);
			}
		}
		return viewport;
	}

	protected Modification<String> getModification() {
		return modification;
	}

	@Override
	public ViewportRotation getViewportRotation() {
		return getViewport().getViewportRotation();
	}

	@Override
	public boolean hasDefaultContent() {
		for (SVGImage img : getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
			if (!img.hasDefaultContent()) {
				return false;
			}
		}
		for (SVGText t : getTexts()) {
			if (t.hasDefaultText() || t.hasInitialText()) {
				continue;
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return getDocumentURI().hashCode();
	}

	@Override
	public boolean hasThumbnail() {
		return getThumbnail() != null;
	}

	@Override
	public boolean isLandscape() {
		// The second read uses the field, which the first getViewport call has already filled. A
		// square page is not landscape.
		return getViewport().getRotatedTrimmedDimension().getWidth() > viewport.getRotatedTrimmedDimension().getHeight();
	}

	@Override
	public boolean isMultiPageDocument() {
		return getPageURIs().size() > 1;
	}

	@Override
	public void removeDefaultImagesAndText() {
		// Removes the layer of each customizable image whose file equals the default image by
		// absolute path. Removing while looping works because getImages builds a new list.
		for (SVGImage img : getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE))) {
			if (defaultImage != null && img.getImageFile() != null && img.getImageFile().getAbsoluteFile().equals(defaultImage.getAbsoluteFile())) {
				removeLayer((L) img.getParent());
			}
		}
		for (SVGText t : getTexts()) {
			if (!t.hasDefaultText()) {
				continue;
			}
			// Instances of the abstract text class clear their default text; other texts get an
			// empty default text.
			if (t instanceof AbstractCeWeSVGText) {
				((AbstractCeWeSVGText) t).clearDefaultText();
			} else {
				t.setDefaultText("");
			}
		}
	}

	/**
	 * Frees the image's content ID for reuse. This method does not touch text content IDs.
	 */
	protected void removeLayer(L layer) {
		layers.remove(layer);
		if (layer instanceof CeWeSVGImageLayer) {
			removeCeWeContentId(((CeWeSVGImageLayer) layer).getImage().getContentId());
		}
	}

	@Override
	public void replaceAllImages(File file) {
		// A null file leaves every image unchanged.
		if (file == null) {
			LOG.warn("Provided image intended for image replacements is null.");
			return;
		}
		for (SVGImage img : getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE))) {
			img.setImage(file);
		}
	}

	@Override
	public void setCSSByTitle(String key) {
		if (key == null) {
			return;
		}
		boolean isDefault = defaultStyle != null && key.equals(defaultStyle.getKey());
		URI uri;
		if (isDefault) {
			uri = defaultStyle.getValue();
		} else {
			uri = alternateStyles.get(key);
		}
		if (uri != null) {
			setCSSURI(uri);
		}
		if (isDefault) {
			currentAlternateStyle = null;
		} else {
			currentAlternateStyle = key;
		}
	}

	@Override
	public void setCSSFile(File file) {
		setCSSURI(file.toURI());
	}

	@Override
	public abstract void setCSSURI(URI uri);

	protected void setCurrentStyleURI(URI currentStyleURI) {
		this.currentStyleURI = currentStyleURI;
	}

	@Override
	public CeWeSVGDocument setDefaultImage(File defaultImage) {
		this.defaultImage = defaultImage;
		return this;
	}

	/**
	 * overwrite all default text items in this document with the argument
	 * 
	 * @param text the text to set as default
	 */
	@Override
	public CeWeSVGDocument setDefaultText(String text) {
		for (SVGText t : getTexts()) {
			if (t.hasDefaultText()) {
				t.setDefaultText(text);
			}
		}
		return this;
	}

	@Override
	public CeWeSVGDocument setDefaultToAllImages(File file) {
		replaceAllImages(file);
		setDefaultImage(file);
		return this;
	}

	/**
	 * Synchronized so that the layer and text lists are rebuilt as one step. The count check runs
	 * before createClickAreas, so the hook only sees documents with enough layers.
	 */
	private synchronized void setLayers(int minimalLayerCount) throws CeWeSVGDocumentException {
		layers = new ArrayList<L>(createLayers());
		texts = createTexts();
		if (layers.size() < minimalLayerCount) {
			throw new CeWeSVGDocumentException(String.format("Could not find enough layers in document %s (minimum expected: %d, found: %d)",
				getDocumentURI(), minimalLayerCount, layers.size()));
		}
		createClickAreas();
	}

	public void setThumbnail(File thumbnailFile) {
		this.thumbnailFile = thumbnailFile;
	}

	@Override
	public boolean setViewportRotation(ViewportRotation rotation) {
		// Only when the viewport accepts the rotation is each default text area's current text
		// applied again as its default text.
		final boolean result = getViewport().setViewportRotation(rotation);
		if (result) {
			for (SVGText enumText : getTexts()) {
				if (enumText.hasDefaultText() && enumText.isTextArea()) {
					enumText.setDefaultText(enumText.getText());
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// Gives the URI, a colon and newline, then the plain SVG decoded as UTF-8. Write failures
		// put a marker in place of the SVG, so toString does not throw on them.
		StringBuilder builder = new StringBuilder(uri.toString());
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
			write(false, false, bs);
			builder.append(":\n");
			builder.append(bs.toString("UTF-8"));
		} catch (CeWeSVGDocumentException e) {
			builder.append(": not printable!!!");
		} catch (UnsupportedEncodingException e) {
			builder.append(": not encodeable!!!");
		} finally {
			try {
				bs.close();
			} catch (IOException e) {
				LOG.warn("could close output stream", e);
			}
		}
		return builder.toString();
	}

	protected abstract void trimAndRotate();

	@Override
	public void updateLayers() throws CeWeSVGDocumentException {
		final Map<String, ImageRuntimeAttributes> attributes = ImageRuntimeAttributes.storeImageRuntimeAttributes(this);

		// Despite its name, this set collects the IDs of texts whose default flag is off.
		Set<String> defaultTexts = new HashSet<String>(texts.size());
		for (SVGText text : texts) {
			if (!text.hasDefaultText()) {
				defaultTexts.add(text.getContentId());
			}
		}

		synchronized (this) {
			// text items
			texts.clear();
			usedCeWeContentIDs.clear();
			// layers
			layers.clear();
			setLayers(0);
		}

		for (SVGText text : texts) {
			if (defaultTexts.contains(text.getContentId())) {
				text.setIsDefaultText(false);
			}
		}
		ImageRuntimeAttributes.restoreImageRuntimeAtrributes(attributes, this, false);
		initCustomFillSupport();
	}

	@Override
	public void writeSVGDocument(OutputStream os) throws CeWeSVGDocumentException {
		// Plain SVG output without trimming, rotation or text lines.
		write(false, false, os);
	}

	@Override
	public void writeViewportSVGDocument(OutputStream os) throws CeWeSVGDocumentException {
		// Same as writeSVGDocument but with trimming and rotation applied.
		write(true, false, os);
	}
	
	/**
	 * write the current representation as a SVG document to the given output
	 * stream
	 * 
	 * @param doTrimAndRotate execute trimming and rotation if true
	 * @param os output to which the SVG is written
	 */
	protected abstract void write(boolean doTrimAndRotate, boolean writeTextLines, OutputStream os) throws CeWeSVGDocumentException;

	/**
	 * Get the marked Point in document defined by the current trimming and
	 * rotation values in document. This is a wrapper around the viewport
	 * wrapper.
	 * 
	 * @return origin the trimming defines in absolute page dimensions current viewport rotation
	 */
	@Override
	public Point getTrimmingOrigin() {
		return getViewport().getRotatedTrimmedOrigin();
	}

	public Point correctMMPositionForProduction(DefaultPoint position) {
		// Maps a millimetre position through the viewport, using the untrimmed millimetre page
		// size.
		return getViewport().correctPositionForProduction(position, getMMPageSize(false));
	}

	/**
	 * @return the production rotation of the viewport
	 * @see ViewportRotation
	 */
	@Override
	public ViewportRotation getProductionRotation() {
		return getViewport().getProductionRotation();
	}

	@Override
	public String getDesignID() {
		final String templateID = getTemplateID();
		// Drops the middle part of a three-part, dash-separated template ID: a-b-c gives a-c. Any
		// other number of parts returns the ID unchanged.
		String[] split = templateID.split("-");
		if (split.length == 3) {
			StringBuilder sb = new StringBuilder(split[0]);
			sb.append("-");
			sb.append(split[2]);
			return sb.toString();
		}
		return templateID;
	}

	protected abstract List<L> createLayers() throws CeWeSVGDocumentException;

	protected abstract List<SVGText> createTexts() throws CeWeSVGDocumentException;

	/**
	 * hook called after the layers have been created; does nothing by default
	 * 
	 * @throws CeWeSVGDocumentException
	 */
	protected void createClickAreas() throws CeWeSVGDocumentException {
	}

	protected abstract ViewportWrapper createViewport() throws CeWeSVGDocumentException;

	protected abstract List<URI> findPages() throws CeWeSVGDocumentException;

	protected abstract String findPriceSubclass(TagName tag) throws CeWeSVGDocumentException;

	protected abstract String findReferencesContentId() throws CeWeSVGDocumentException;

	protected abstract float findRenderResolution() throws CeWeSVGDocumentException;

	protected abstract float findSvgResolution() throws CeWeSVGDocumentException;

	protected abstract List<String> findSubCategories();

	/**
	 * Together with the next hook, supplies the raw style-sheet instructions and their text for
	 * findAndSetStyleSheets.
	 */
	protected abstract List<? extends Object> getProcessingInstructions() throws CeWeSVGDocumentException;

	protected abstract String getProcessingInstruction(Object processingInstruction) throws CeWeSVGDocumentException;

	/**
	 * get the underlying DOM thumbnail
	 * 
	 * @return a File containing the corresponding thumbnail or null
	 * @throws CeWeSVGDocumentException
	 */
	protected abstract File getThumbnailInternal() throws CeWeSVGDocumentException;

	protected void initialize() throws CeWeSVGDocumentException {
	}

	/**
	 * initialize the custom fill support
	 * 
	 * @throws CeWeSVGDocumentException 
	 */
	protected abstract void initCustomFillSupport() throws CeWeSVGDocumentException;

	protected abstract Map<String, String> readTemplateProperties();

	protected abstract void removeDisplayNoneFromLayers();

	/**
	 * Receives the instruction that findAndSetStyleSheets chose as the default style sheet.
	 */
	protected abstract void setDefaultProcessingInstruction(Object processingInstruction);

	@Override
	public abstract String[] getProducts();

	@Override
	public SVGText getTextByContentId(String contentID) {
		for (SVGText text : this.getTexts()) {
			if (text.getContentId().equals(contentID)) {
				return text;
			}
		}
		return null;
	}

	protected abstract Long getDesignElementIDFromDocument();

	protected abstract void setDesignElementIdToDocument(Long designElementID);

	@Override
	public boolean isCustomFillSupport() {
		return customFillSupport;
	}

	public void setCustomFillSupport(boolean customFillSupport) {
		this.customFillSupport = customFillSupport;
	}

	public void setDefaultViewportRotation(ViewportRotation defaultViewportRotaion) {
		getViewport().setDefaultViewportRotation(defaultViewportRotaion);
	}

	protected void removeCeWeContentId(String contentId) {
		usedCeWeContentIDs.remove(contentId);
	}

	protected CeWeSVGSubCategory createSubCategory(String name) {
		return DefaultCeWeSVGSubCategory.getSubCategory(name);
	}

	public int getSlotCount() {
		// getSlotIDs throws UnsupportedOperationException in this class, so this method and
		// getEmbeddedDocuments work only when a subclass overrides it.
		return getSlotIDs().size();
	}

	public Set<String> getSlotIDs() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds one entry per slot ID by calling getSlotDocument, which also needs a subclass
	 * override.
	 */
	public Map<String, CeWeSVGDocument> getEmbeddedDocuments() throws CeWeSVGDocumentException {
		final Set<String> slotIDs = getSlotIDs();
		final Map<String, CeWeSVGDocument> slotDocuments = new HashMap<String, CeWeSVGDocument>(slotIDs.size());
		for (String slotID : slotIDs) {
			final CeWeSVGDocument slotDocument = getSlotDocument(slotID);
			slotDocuments.put(slotID, slotDocument);
		}
		return slotDocuments;
	}

	public CeWeSVGDocument getSlotDocument(String slotID) throws CeWeSVGDocumentException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNumberOfImageAreas() {
		return getImages(EnumSet.of(SVGImage.ImageType.CUSTOMIZABLE)).size();
	}

	/**
	 * @return trimming in mm
	 */
	@Override
	public float[] getTrimmingMM() {
		// Reads the viewport field directly; the constructor has already filled it. Each side is
		// scaled by mmScale, so 36 units at 72 units per inch gives 12.7 mm.
		final float[] trimmingSides = viewport.getTrimming();
		for (int i = 0; i < trimmingSides.length; i++) {
			trimmingSides[i] *= this.getPixelToMMScale();
		}
		return trimmingSides;
	}

	@Override
	public void setDefaultTexts(TextTranslator translator) {
		for (SVGText text : getTexts()) {
			if (text.hasDefaultText()) {
				text.setDefaultText(translator.translate(text.getText()));
			}
		}
	}

	@Override
	public DefaultRectangle getBoundingBoxForText(final float trimmingMargin) {
		final de.torviria.xsvg.Dimension pixelPageSize = getPixelPageSize(true);
		final float[] trimSides = getViewport().getTrimming();
		final boolean isSwapped = getViewportRotation().isDimensionSwapping();
		final DefaultPoint topLeft;
		if (isSwapped) {
			topLeft = new DefaultPoint(trimSides[AbstractViewportWrapper.TrimmingSides.TOP.ordinal()], trimSides[AbstractViewportWrapper.TrimmingSides.LEFT.ordinal()]);
		} else {
			topLeft = new DefaultPoint(trimSides[AbstractViewportWrapper.TrimmingSides.LEFT.ordinal()], trimSides[AbstractViewportWrapper.TrimmingSides.TOP.ordinal()]);
		}
		final DefaultDimension size = new DefaultDimension(//
			pixelPageSize.getWidth() - topLeft.getX()//
				- (isSwapped ? trimSides[AbstractViewportWrapper.TrimmingSides.BOTTOM.ordinal()] : trimSides[AbstractViewportWrapper.TrimmingSides.RIGHT.ordinal()]),
			pixelPageSize.getHeight() - topLeft.getY()//
				- (isSwapped ? trimSides[AbstractViewportWrapper.TrimmingSides.RIGHT.ordinal()] : trimSides[AbstractViewportWrapper.TrimmingSides.BOTTOM.ordinal()]));

		return new DefaultRectangle(topLeft, size);
	}

	@Override
	public boolean hasVariants() {
		return hasVariants;
	}

	@Override
	public void setHasVariants(boolean hasVariants) {
		this.hasVariants = hasVariants;
	}

	@Override
	public void setDesignElementID(Long designElementID) {
		if (designElementID != null) {
			if (!designElementID.equals(this.designElementID)) {
				setDesignElementIdToDocument(designElementID);
			}
		} else if (this.designElementID != null) {
			setDesignElementIdToDocument(designElementID);
		}
		this.designElementID = designElementID;
	}

	@Override
	public Long getDesignElementID() {
		return designElementID;
	}

	@Override
	public void deleteTextByContentId(String contentID) throws UnsupportedContentOperationException {
		// An unknown content ID is ignored.
		SVGText textByContentId = getTextByContentId(contentID);
		if (textByContentId != null) {
			textByContentId.delete();
		}
	}

	/**
	 * Returns the lowest prefix plus n that is not recorded; with img0 and img1 used, prefix img
	 * gives img2. The ID is not recorded here, so two calls without registering in between return
	 * the same ID.
	 */
	protected String getNewContentIDWithPrefix(String prefix) {
		for (int i = 0; i < Integer.MAX_VALUE; i++) {
			String contentID = prefix + i;
			if (!usedCeWeContentIDs.contains(contentID)) {
				return contentID;
			}
		}
		throw new IllegalStateException("No free content Id for prefix " + prefix);
	}

	@Override
	public Map<String, String> getTemplateProperties() {
		return templateProperties;
	}

	@Override
	public int getNumberOfCSS() {
		// Zero when there is no default style, because getCSSTitles is then empty.
		return getCSSTitles().size();
	}

	protected void setAppliedLayout(Layout appliedLayout) {
		this.appliedLayout = appliedLayout;
	}

	@Override
	public Layout getAppliedLayout() {
		return appliedLayout;
	}

}
