/*
 * Holds one wrapped SVG DOM whose group elements with an embed id act as slots, and places other
 * SVG documents into those slots. To fill a slot, the slot document's non-metadata nodes are moved
 * into the slot element, a resolution scale is appended, and content ids get the slot id and a dot
 * as prefix. Reading a slot back reverses this on a fresh document, stripping the prefix again.
 * Most queries go to the wrapped document, while metadata, the CSS table, allowed rotations and
 * the master slot come from whichever document was last set as main. Each text reports drags back
 * here so it can be moved into the slot under its midpoint, and because updateLayers rebuilds the
 * text objects it registers the listeners again.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeComposedSVG;
import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGDocumentMetadata;
import de.torviria.xsvg.CeWeSVGDocumentWrapper;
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
import de.torviria.xsvg.common.ImageRuntimeAttributes;
import de.torviria.xsvg.common.ViewportWrapper;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.SVGUtil;
import de.torviria.xsvg.xml.XLinkAttribute;
import de.brilaro.awt.Color;
import de.brilaro.core.graphics.Dimension;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the text move listener so the texts of the wrapped document can report drags back to
 * this composed document, which may then move them into another slot.
 */
public class DOMCeWeComposedSVG implements CeWeComposedSVG, DOMTextMoveListener {
  /**
   * The composed DOM that contains every slot element; most interface methods pass straight
   * through to it.
   */
  private DOMCeWeSVGDocument myDocument;
  /**
   * Taken from the slot document in setSlotDocument, cleared when the main document is removed,
   * and set on the copy returned by applyLayout.
   */
  private Layout appliedLayout;

  /**
   * Only stored, returned and copied by deepCopy; nothing else in this class reads it.
   */
  private boolean hasVariants = false;
  /**
   * Embed id to slot; filled by parseSlotElements, where a later group with an already seen embed
   * id replaces the earlier entry.
   */
  private Map<String, DocumentSlot> slots = null;
  /**
   * Starts as the wrapped document's metadata, is replaced by the main slot document's metadata,
   * and falls back to the wrapped document's metadata when the main document is removed.
   */
  private CeWeSVGDocumentMetadata metadata = null;
  /**
   * CSS title to URI; filled only from a document set as main, so it stays empty until then and
   * getCurrentCSSTitle returns null.
   */
  private Map<String, URI> css = new HashMap<>();
  /**
   * The URI last applied to the wrapped document; it may be absent from the css table when set
   * through setCSSURI or setCSSFile.
   */
  private URI currentCSS = null;
  // Usually this is the same set as the supported viewport rotations of the master document,
  // but this might get more restrictive when other slot documents have more restricted rotations.
  private EnumSet<ViewportRotation> supportedViewportRotations = EnumSet.allOf(ViewportRotation.class);
  /**
   * Assigned only when a document is set with isMainDocument true; it takes precedence for text
   * bounding boxes and for creating new text areas.
   */
  private DocumentSlot masterSlot = null;

  /**
   * Used by deepCopy, which fills the wrapped document, metadata and slots itself instead of
   * running the public constructor's steps.
   */
  private DOMCeWeComposedSVG() {
    this.slots = new HashMap<>();
  }

  /**
   * Makes the href, preview and hi-res references of every image below the slot absolute against
   * the slot document's URI, so that relative paths keep pointing at the same files once the nodes
   * live in the composed document.
   */
  private static void resolveImageFilesURIs(Element slotElement, URI targetDocumentURI) {

    Collection<Element> imageElements =
        DOMUtil.getDescendentElementsByName(slotElement, SVGTag.IMAGE);

    for (Element imageElement : imageElements) {
      if (DOMUtil.hasAttribute(imageElement, XLinkAttribute.HREF)) {
        String hrefURI =
            resolveXLinkHref(
                targetDocumentURI, DOMUtil.getAttributeString(imageElement, XLinkAttribute.HREF));
        DOMUtil.setAttributeString(imageElement, XLinkAttribute.HREF, hrefURI);
      }
      if (DOMUtil.hasAttribute(imageElement, CeWeAttribute.PREVIEWREF)) {
        String hrefURI = resolveXLinkHref(
            targetDocumentURI, DOMUtil.getAttributeString(imageElement, CeWeAttribute.PREVIEWREF));
        DOMUtil.setAttributeString(imageElement, CeWeAttribute.PREVIEWREF, hrefURI);
      }
      if (DOMUtil.hasAttribute(imageElement, CeWeAttribute.HIRESREF)) {
        String hrefURI = resolveXLinkHref(
            targetDocumentURI, DOMUtil.getAttributeString(imageElement, CeWeAttribute.HIRESREF));
        DOMUtil.setAttributeString(imageElement, CeWeAttribute.HIRESREF, hrefURI);
      }
    }
  }

  /**
   * A data URI embeds the image bytes inline, so it has no base to resolve against.
   */
  private static boolean isDataURI(String xlinkHref) {
    return xlinkHref.startsWith("data:");
  }

  /**
   * Resolves a relative reference against the document URI, for example base file:/a/b/page.svg
   * with href img/x.jpg gives file:/a/b/img/x.jpg. Data URIs pass through unchanged, and a resolve
   * failure is rethrown with both strings in the message.
   */
  private static String resolveXLinkHref(URI documentURI, String xlinkHref) {
    try {
      if (isDataURI(xlinkHref)) {
        return xlinkHref;
      } else {
        return documentURI.resolve(xlinkHref).toString();
      }
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(
          String.format(
              "Could not resolve hrefURI '%s' for baseURI '%s'",
              xlinkHref, documentURI.toString()),
          e.getCause());
    }
  }

  public DOMCeWeComposedSVG(DOMCeWeSVGDocument document) throws CeWeSVGDocumentException {
    this();
    this.myDocument = document;
    // Registers this composed document as parent of the wrapped document before slots and layers
    // are read from it.
    this.myDocument.setParentDocument(this);


    this.metadata = document.extractMetadata();

    // Must run before the listeners are set up, because it rebuilds the wrapped document's layers
    // and thereby its text objects.
    parseSlotElements();

    setupTextMoveListeners();

  }

  /**
   * Casts each text to the DOM implementation to attach this class as listener; it is called again
   * after every layer rebuild, since rebuilding creates new text objects.
   */
  private void setupTextMoveListeners() {
    for (SVGText t : this.myDocument.getTexts()) {
      ((DOMCeWeSVGText) t).addTextMoveListener(this);
    }
  }

  @Override
  public boolean containsImage(File image) {
    return myDocument.containsImage(image);
  }

  /**
   * Builds a standalone document for one slot from a clone of the document stored in the slot. The
   * clone keeps only its metadata, receives copies of the slot element's current element children
   * with the slot prefix removed from their ids, and gets the image runtime attributes, default
   * image and current CSS of the composed document. It throws for an unknown slot id or a slot
   * without an element, and returns null for an empty slot.
   */
  private DOMCeWeSVGDocument createGeneratedSlotDocument(String slotId)
      throws CeWeSVGDocumentException {
    DocumentSlot slot = slots.get(slotId);
    if (slot == null) {
      throw new CeWeSVGDocumentException("No document slot found! " + slotId);
    }
    if (slot.getElement() == null) {
      throw new CeWeSVGDocumentException("No slot element found! " + slotId);
    }

    // If there is no document embedded in the slot, we return null:
    if (!slot.hasDocument()) {
      return null;
    }

    myDocument.getDom();

    Document source;
    // Locks on the same slot object as setSlotDocument, so the slot element is not emptied or
    // refilled while its children are being copied out.
    synchronized (slot) {
      // Clone the doc making sure that we don't mess with the slot document (in case someone else
      // clones doc), since we alter the clone
      source = slot.getDocumentClone();
      Element sourceRoot = source.getDocumentElement();
      // keep only metadata
      NodeList children = sourceRoot.getChildNodes();
      // Removing from the live NodeList shifts the following nodes down, hence i-- so none is
      // skipped; with [text, g, metadata], the text and g are both removed at index 0, and the
      // metadata node stays.
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        if (child.getNodeType() != Node.ELEMENT_NODE
            || !DOMUtil.hasTagName((Element) child, SVGTag.METADATA)) {
          sourceRoot.removeChild(child);
          i--;
        }
      }

      // copy slot-layers (metadata not!)
      for (int i = 0; i < slot.getElement().getChildNodes().getLength(); i++) {
        if (slot.getElement().getChildNodes().item(i).getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        Node sourceElement =
            DOMUtil.copyNodeToDocument(
                slot.getElement().getChildNodes().item(i), sourceRoot, true);
        updateCeWeIDsForChildren(sourceElement, slotId, false);
      }
    }

    // the image and text resources in the composed document carry the slotId as prefix, which is
    // removed for the slot document
    String slotPrefix = slotId + ".";
    Map<String, ImageRuntimeAttributes> sourceImageAttributes =
        ImageRuntimeAttributes.storeFilteredImageRuntimeAttributes(this.myDocument, slotPrefix);

    // Called with false, patchKeys drops the prefix from the keys so they match the stripped ids
    // in the new document.
    sourceImageAttributes =
        ImageRuntimeAttributes.patchKeys(sourceImageAttributes, slotPrefix, false);

    // The new document takes the slot's URI as its document URI; its image references are already
    // absolute because they were resolved when the slot was filled.
    DOMCeWeSVGDocument document = new DOMCeWeSVGDocument(source, slot.getURI());
    ImageRuntimeAttributes.restoreImageRuntimeAtrributes(sourceImageAttributes, document, true);
    document.setDefaultImage(this.myDocument.getDefaultImage());
    // When no current CSS title can be found, null is passed on as the title.
    document.setCSSByTitle(this.getCurrentCSSTitle());

    return document;
  }

  /**
   * Cloning is a full deep copy, including regenerated slot contents.
   */
  @Override
  public CeWeComposedSVG clone() {
    return deepCopy();
  }

  /**
   * Copies the wrapped document, parses its slots again and refills each filled slot with a
   * document regenerated from this one, keeping the master role. After that it copies the CSS
   * table, allowed rotations and flags, and restores the rotation. As a final check, every image
   * must have the same rotation as the image with the same content id here, or an
   * IllegalStateException is thrown. Document failures are also turned into IllegalStateException.
   */
  @Override
  public DOMCeWeComposedSVG deepCopy() {
    try {
      DOMCeWeComposedSVG copy = new DOMCeWeComposedSVG();

      copy.myDocument = (DOMCeWeSVGDocument) myDocument.deepCopy();
      // The slots are refilled in NORMAL rotation; the original rotation is applied again only
      // after the allowed rotations have been copied.
      copy.setViewportRotation(ViewportRotation.NORMAL);

      // Shares the same metadata object, because extractMetadata returns the field itself.
      copy.metadata = extractMetadata();

      copy.parseSlotElements();

      for (Map.Entry<String, DocumentSlot> entry : slots.entrySet()) {
        String slotName = entry.getKey();
        DocumentSlot slot = entry.getValue();
        DocumentSlot copySlot = copy.slots.get(slotName);

        if (slot.hasDocument()) {
          // The copied slot element still carries the scale appended for this document, so it is
          // removed first; otherwise setSlotDocument would append another scale on top of it.
          SVGUtil.removeLastScale(copySlot.getElement());
          // The regenerated document comes from this instance, so the copy gets its own moved
          // nodes, and passing slot == masterSlot keeps the same slot as master.
          copy.setSlotDocument(slotName, getSlotDocument(slotName), slot == masterSlot);
        }
      }

      // Runs after the slots are refilled, so it overrides the CSS table and current CSS that a
      // main slot document installed in the copy.
      copy.css.putAll(css);
      copy.currentCSS = currentCSS;

      copy.supportedViewportRotations = EnumSet.copyOf(supportedViewportRotations);
      copy.hasVariants = hasVariants;
      // Make sure image object is referred to the correct parent
      copy.myDocument.setParentDocument(copy);
      copy.setViewportRotation(getViewportRotation());

      // Looks up each image of the copy in this document by content id to confirm the copy kept
      // every rotation.
      for (SVGImage image : copy.getImages(EnumSet.allOf(SVGImage.ImageType.class))) {
        if (getImageByContentId(image.getContentId()).getRotation() != image.getRotation()) {
          throw new IllegalStateException("Could not deepCopy the DOMCeWeComposedSVG correctly!");
        }
      }
      return copy;
    } catch (CeWeSVGDocumentException e) {
      throw new IllegalStateException(
          String.format("Cloning the CeWeSVGDocument %s failed!", getDocumentURI()), e);
    }
  }

  @Override
  public Document getDom() {
    return myDocument.getDom();
  }

  @Override
  public void setDom(Document doc) throws CeWeSVGDocumentException {
    myDocument.setDom(doc);
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hashCode both come from the wrapped document alone, so they stay consistent
    // with each other.
    return myDocument.equals(obj);
  }

  @Override
  public CeWeSVGDocumentMetadata extractMetadata() {
    return metadata;
  }

  @Override
  public String getAccessKey() {
    // TODO: Check if we have to compose the accessKeys, too.
    return myDocument.getAccessKey();
  }

  @Override
  public EnumSet<ViewportRotation> getAllowedViewportRotations() {
    return this.getSupportedViewportRotations();
  }

  @Override
  public String getCategory() {
    return myDocument.getCategory();
  }

  @Override
  public Set<CeWeSVGSubCategory> getCeWeSVGSubCategories() {
    return metadata.getCeWeSVGSubCategories();
  }

  @Override
  public String getDefaultCSSTitle() {
    return metadata.getDefaultCSSTitle();
  }

  @Override
  public URI getDefaultCSSURI() {
    return metadata.getDefaultCSSURI();
  }

  @Override
  public List<String> getCSSTitles() {
    // Returns a new list, so callers can't change the table; its order follows HashMap iteration.
    List<String> titles = new ArrayList<String>(css.size());
    titles.addAll(css.keySet());
    return titles;
  }

  @Override
  public URI getCSSURIByTitle(String title) {
    return css.get(title);
  }

  /**
   * Reverse lookup from the current URI to a title; it is null when no CSS is set or the URI is
   * not in the table, and when two titles share a URI, either one may be returned.
   */
  @Override
  public String getCurrentCSSTitle() {
    if (currentCSS == null) {
      return null;
    }
    for (Map.Entry<String, URI> titleLink : css.entrySet()) {
      if (titleLink.getValue().equals(currentCSS)) {
        return titleLink.getKey();
      }
    }
    return null;
  }

  @Override
  public File getDefaultImage() {
    return myDocument.getDefaultImage();
  }

  @Override
  public ViewportRotation getDefaultViewportRotation() {
    return myDocument.getDefaultViewportRotation();
  }

  @Override
  public URI getDocumentURI() {
    return myDocument.getDocumentURI();
  }

  /**
   * Builds a fresh document for every slot on each call; empty slots map to null.
   */
  @Override
  public Map<String, CeWeSVGDocument> getEmbeddedDocuments() throws CeWeSVGDocumentException {
    Map<String, CeWeSVGDocument> documents = new HashMap<>(slots.size());
    for (String slotId : slots.keySet()) {
      documents.put(slotId, getSlotDocument(slotId));
    }
    return documents;
  }

  @Override
  public Dimension getFittingPixelPageSize(Dimension contentSize) {
    return this.myDocument.getFittingPixelPageSize(contentSize);
  }

  @Override
  public Dimension getFittingPixelPageSize(Dimension contentSize, boolean includeBleeding) {
    return this.myDocument.getFittingPixelPageSize(contentSize, includeBleeding);
  }

  @Override
  public SVGImage getImageByContentId(String contentId) {
    return myDocument.getImageByContentId(contentId);
  }

  @Override
  @Deprecated
  public List<SVGImage> getImages() {
    return myDocument.getImages();
  }

  @Override
  public List<SVGImage> getImages(EnumSet<SVGImage.ImageType> types) {
    return myDocument.getImages(types);
  }

  @Override
  public CeWeSVGLayer getLayer(int position) {
    return myDocument.getLayer(position);
  }

  @Override
  public int getLayerCount() {
    return myDocument.getLayerCount();
  }

  @Override
  public List<? extends CeWeSVGLayer> getLayers() {
    return myDocument.getLayers();
  }

  @Override
  public de.torviria.xsvg.Dimension getMMPageSize(boolean includeBleeding) {
    return myDocument.getMMPageSize(includeBleeding);
  }

  @Override
  public Date getModificationDate() {
    return myDocument.getModificationDate();
  }

  @Override
  public List<URI> getPageURIs() {
    return myDocument.getPageURIs();
  }

  @Override
  public de.torviria.xsvg.Dimension getPixelPageSize(boolean includeBleeding) {
    return myDocument.getPixelPageSize(includeBleeding);
  }

  @Override
  public double getPixelToMMScale() {
    return myDocument.getPixelToMMScale();
  }

  /**
   * Concatenates the price classes of all slots into a list, keeping any duplicates.
   */
  @Override
  public Collection<String> getPriceClasses() {
    Collection<String> priceClasses = new ArrayList<String>();
    for (DocumentSlot slot : slots.values()) {
      priceClasses.addAll(slot.getPriceClasses());
    }
    return priceClasses;
  }

  @Override
  public String[] getProducts() {
    return myDocument.getProducts();
  }

  @Override
  public String getReferencesContentId() {
    return myDocument.getReferencesContentId();
  }

  @Override
  public float getRenderResolution() {
    return myDocument.getRenderResolution();
  }

  @Override
  public float getScaleForMaxDimension(
      float maxWidth, float maxHeight, boolean includingBleedArea) {
    return myDocument.getScaleForMaxDimension(maxWidth, maxHeight, includingBleedArea);
  }

  @Override
  public float getScaleForMaxHeight(float maxHeight, boolean includingBleedArea) {
    return myDocument.getScaleForMaxHeight(maxHeight, includingBleedArea);
  }

  @Override
  public float getScaleForMaxWidth(float maxWidth, boolean includingBleedArea) {
    return myDocument.getScaleForMaxWidth(maxWidth, includingBleedArea);
  }

  @Override
  public int getSlotCount() {
    return this.slots.size();
  }

  /**
   * Every call builds a new document; edits to it have no effect here until it is passed back
   * through setSlotDocument.
   */
  @Override
  public DOMCeWeSVGDocument getSlotDocument(String slotId) throws CeWeSVGDocumentException {
    /*
     * TODO: Use lazy caching in order to deliver slot documents more quickly while avoiding memory leaks
     */
    return createGeneratedSlotDocument(slotId);
  }

  @Override
  public Set<String> getSlotIDs() {
    // Returns the map's live key view rather than a copy.
    return slots.keySet();
  }

  @Override
  public Set<String> getSubCategories() {
    return metadata.getSubCategories();
  }

  @Override
  public EnumSet<ViewportRotation> getSupportedViewportRotations() {
    // A copy, so callers can't change the allowed set.
    return EnumSet.copyOf(supportedViewportRotations);
  }

  @Override
  public float getSVGResolution() {
    return myDocument.getSVGResolution();
  }

  @Override
  public String getTemplateID() {
    return metadata.getTemplateID();
  }

  @Override
  public List<? extends SVGText> getTexts() {
    return myDocument.getTexts();
  }

  @Override
  public File getThumbnail() {
    return myDocument.getThumbnail();
  }

  @Override
  public ViewportRotation getViewportRotation() {
    return myDocument.getViewportRotation();
  }

  @Override
  public boolean hasDefaultContent() {
    return myDocument.hasDefaultContent();
  }

  @Override
  public int hashCode() {
    return myDocument.hashCode();
  }

  @Override
  public boolean hasThumbnail() {
    return myDocument.hasThumbnail();
  }

  @Override
  public boolean isLandscape() {
    return myDocument.isLandscape();
  }

  @Override
  public boolean isMultiPageDocument() {
    return myDocument.isMultiPageDocument();
  }

  /**
   * Registers each element returned from the group search that has an embed id as a slot, removes
   * the layer type attribute from the root's direct group children, and then rebuilds the wrapped
   * document's layers.
   */
  private void parseSlotElements() throws CeWeSVGDocumentException {
    // find slots:
    // - the slot elements are g elements carrying an embed id

    NodeList groups = DOMUtil.getElementsByTagName(this.myDocument.getDom(), SVGTag.GROUP);
    for (int i = 0; i < groups.getLength(); ++i) {
      Node n = groups.item(i);
      if (n.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element e = (Element) n;
      if (DOMUtil.hasAttribute(e, CeWeAttribute.EMBEDID)) {
        // use slot id as key
        final String embedId = DOMUtil.getAttributeString(e, CeWeAttribute.EMBEDID);
        DocumentSlot slot = new DocumentSlot(e);
        slots.put(embedId, slot);
      }
    }

    // Remove the layer type from the top-level groups of the wrapped document
    for (Element layerElement :
        DOMUtil.getChildElements(this.myDocument.getDom().getDocumentElement(), SVGTag.GROUP)) {
      if (DOMUtil.hasAttribute(layerElement, CeWeAttribute.LAYERTYPE)) {
        DOMUtil.removeAttribute(layerElement, CeWeAttribute.LAYERTYPE);
      }
    }

    // The layer list is rebuilt after the attribute removal so that it reflects the changed
    // top-level groups.
    myDocument.updateLayers();
  }

  @Override
  public void removeDefaultImagesAndText() {
    myDocument.removeDefaultImagesAndText();
  }

  @Override
  public void removeSlotDocument(String slotId) throws CeWeSVGDocumentException {
    // Passing false keeps the metadata, CSS table and master slot as they are; only the slot's
    // content and scale are removed.
    setSlotDocument(slotId, null, false);
  }

  @Override
  public void replaceAllImages(File file) {
    myDocument.replaceAllImages(file);
  }

  /**
   * An unknown title gives a null URI, which is also passed on to the wrapped document.
   */
  @Override
  public void setCSSByTitle(String title) {
    currentCSS = getCSSURIByTitle(title);
    myDocument.setCSSURI(currentCSS);
  }

  @Override
  public void setCSSFile(File file) throws CeWeSVGDocumentException {
    // The file is converted to a file URI, which is generally not in the title table.
    setCSSURI(file.toURI());
  }

  @Override
  public void setCSSURI(URI uri) {
    currentCSS = uri;
    myDocument.setCSSURI(currentCSS);
  }

  @Override
  public CeWeSVGDocument setDefaultImage(File image) {
    return myDocument.setDefaultImage(image);
  }

  @Override
  public CeWeSVGDocument setDefaultText(String text) {
    return myDocument.setDefaultText(text);
  }

  @Override
  public void setCustomFill(Color color) {
    myDocument.setCustomFill(color);
  }

  @Override
  public CeWeSVGDocument setDefaultToAllImages(File image) {
    return myDocument.setDefaultToAllImages(image);
  }

  /**
   * Replaces a slot's content with the given document, or only clears it when the document is
   * null. When set as main, the document also supplies the metadata, CSS table, rotations and
   * master role. The content is moved in with prefixed ids and absolute image references, after
   * which the layers are rebuilt and the image runtime attributes are restored under the prefixed
   * keys.
   */
  @Override
  public void setSlotDocument(String slotId, CeWeSVGDocument document, boolean isMainDocument)
      throws CeWeSVGDocumentException {
    // A wrapper is unwrapped so that the DOM of the wrapped document itself gets moved.
    if (document instanceof CeWeSVGDocumentWrapper) {
      document = ((CeWeSVGDocumentWrapper) document).getWrappedDocument();
    }

    // Throws on an unknown slot id before any state has been changed.
    if (!slots.containsKey(slotId)) {
      throw new CeWeSVGDocumentException("There is no such slot available in this document!");
    }

    // A main document replaces the CSS table completely, and it applies its current CSS only when
    // that has a title.
    if (isMainDocument) {
      // If isMainDocument, change metadata properties (if provided)
      if (document == null) {
        throw new CeWeSVGDocumentException(
            "Can not set a null document to a slot as master document! " + getDocumentURI());
      }
      metadata = document.extractMetadata();
      this.css.clear();
      for (String title : document.getCSSTitles()) {
        this.css.put(title, document.getCSSURIByTitle(title));
      }

      String currentCSSTitle = document.getCurrentCSSTitle();
      if (currentCSSTitle != null) {
        setCSSURI(document.getCSSURIByTitle(currentCSSTitle));
      }

      // Recomputed from the wrapped document's set on each call, so restrictions from an earlier
      // main document don't accumulate; if the wrapped document allows four rotations and the slot
      // document two of them, only those two remain.
      this.supportedViewportRotations = EnumSet.copyOf(myDocument.getSupportedViewportRotations());
      this.supportedViewportRotations.retainAll(document.getSupportedViewportRotations());
      // Calls the wrapped document directly, skipping the allowed-rotation check that this class's
      // setViewportRotation applies.
      myDocument.setViewportRotation(document.getViewportRotation());
      myDocument.setDefaultViewportRotation(document.getDefaultViewportRotation());
    }

    DocumentSlot slot = this.slots.get(slotId);

    // We set the document at the embedded point of the document.
    // the image resources need to have unique ids, so we prepend the slot name to them:
    String imageIDPrefix = slotId + ".";

    ArrayList<String> changedTextResources = new ArrayList<String>();

    synchronized (slot) {

      if (isMainDocument) {
        masterSlot = slot;
      }

      // TODO: store ID from the old document as well???
      // Remove all slot content
      while (slot.getElement().getChildNodes().getLength() > 0) {
        slot.getElement().removeChild(slot.getElement().getChildNodes().item(0));
      }

      // Remove previous scale
      if (slot.hasDocument()) {
        SVGUtil.removeLastScale(slot.getElement());
      }

      if (document != null) {
        // Calculate scale, as we only process documents rendered in one resolution!
        float scale =
            this.getSVGResolution()
                    == document.getSVGResolution()
                ? 1.0f
                : (this.getSVGResolution() / document.getSVGResolution());
        // Multiply existing scale with scale for resolution adjustment
        SVGUtil.appendScale(slot.getElement(), scale);
      }
      // Set document (might be null, if to be removed)
      slot.setDocument(this, slot.getElement(), document);

      // Set new document content
      if (slot.hasDocument() && document != null) {
        // Collect text resources that no longer hold their default text
        for (SVGText text : document.getTexts()) {
          if (!text.hasDefaultText()) {
            changedTextResources.add(imageIDPrefix + text.getContentId());
          }
        }

        // move everything but metadata into the slot element
        Node child, documentElement;
        documentElement = slot.getDocument().getDocumentElement();
        NodeList children = documentElement.getChildNodes();
        // Moving a node removes it from the source document's live list, hence i-- again; metadata
        // stays behind, and every moved element gets prefixed ids, for example img1 in slot main
        // becomes main.img1.
        for (int i = 0; i < children.getLength(); i++) {
          child = children.item(i);
          if (child.getNodeType() != Node.ELEMENT_NODE
              || !DOMUtil.hasTagName((Element) child, SVGTag.METADATA)) {
            child = DOMUtil.moveNodeToDocument(child, slot.getElement(), true);
            i--;
            this.updateCeWeIDsForChildren(child, slotId, true);
          }
        }

        // A relative slot document URI is resolved against the composed document's URI before the
        // image references are made absolute with it.
        URI resolvedURI =
            this.myDocument.getDocumentURI().resolve(document.getDocumentURI());
        resolveImageFilesURIs(slot.getElement(), resolvedURI);
      } else {
        // document == null, i.e. we cleared the document from the slot.
        // So, we reset metadata:
        if (isMainDocument) {
          // Removing the main document restores the wrapped document's metadata, while the CSS
          // table and allowed rotations stay as they are.
          metadata = myDocument.extractMetadata();
        }
      }
    }

    // For cloned documents, protect newly set variables by storing
    // the image properties of document

    Map<String, ImageRuntimeAttributes> sourceImageAttributes = null;

    if (document != null) {
      // Taken from the slot document before updateLayers rebuilds the image objects, so the values
      // can be applied again afterwards.
      sourceImageAttributes = ImageRuntimeAttributes.storeImageRuntimeAttributes(document);
    }

    this.updateLayers();

    if (sourceImageAttributes != null) {
      // Called with true, patchKeys adds the slot prefix to the keys so they match the ids that
      // now sit in the composed DOM.
      sourceImageAttributes =
          ImageRuntimeAttributes.patchKeys(
              sourceImageAttributes, imageIDPrefix, true);
      ImageRuntimeAttributes.restoreImageRuntimeAtrributes(
          sourceImageAttributes, this, true);
    }

    // Any non-null document overrides the applied layout, even when it is not the main one.
    if (document != null) {
      appliedLayout = document.getAppliedLayout();
    } else if (isMainDocument) {
      appliedLayout = null;
    }
  }

  @Override
  public boolean setViewportRotation(ViewportRotation viewportRotation) {
    // Returns false and leaves the wrapped document untouched for a rotation outside the allowed
    // set.
    if (!supportedViewportRotations.contains(viewportRotation)) {
      return false;
    }
    return myDocument.setViewportRotation(viewportRotation);
  }

  @Override
  public String toString() {
    return myDocument.toString();
  }

  /**
   * Adds or strips the slot prefix on the content id and synthetic content id of this element and,
   * through recursion, of all its element descendants; other node types are left alone.
   */
  private void updateCeWeIDsForChildren(Node child, String slotId, boolean addSlotPrefix) {
    if (child.getNodeType() != Node.ELEMENT_NODE) {
      return;
    }
    Element element = (Element) child;
    updateIDAttribute(element, CeWeAttribute.CONTENT_ID, slotId, addSlotPrefix);
    updateIDAttribute(element, CeWeAttribute.SYNTHETIC_CONTENT_ID, slotId, addSlotPrefix);
    // There is no processing in case CeWeAttribute.IMAGE_ID
    for (int i = 0; i < element.getChildNodes().getLength(); i++) {
      child = element.getChildNodes().item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      updateCeWeIDsForChildren(child, slotId, addSlotPrefix);
    }
  }

  /**
   * With slot s1, adding turns img into s1.img, and stripping turns s1.img into img; an id that
   * already starts with the slot id is not prefixed again.
   */
  private void updateIDAttribute(Element element, CeWeAttribute attribute, String slotId,
      boolean addSlotPrefix) {
    if (DOMUtil.hasAttribute(element, attribute)) {
      String idValue = DOMUtil.getAttributeString(element, attribute);
      if (addSlotPrefix && !idValue.startsWith(slotId)) {
        DOMUtil.setAttributeString(element, attribute, slotId + "." + idValue);
      }
      // When removing, only strip the prefix including its separating dot.
      if (!addSlotPrefix && idValue.startsWith(slotId + ".")) {
        DOMUtil.setAttributeString(element, attribute, idValue.substring(slotId.length() + 1));
      }
    }
  }


  @Override
  public synchronized void updateLayers() throws CeWeSVGDocumentException {
    this.myDocument.updateMyLayers();
    for (SVGText t : this.myDocument.getTexts()) {
      if (t.hasDefaultText()) {
        t.setDefaultText(t.getText());
      }
    }
    setupTextMoveListeners();
  }

  @Override
  public void writeSVGDocument(OutputStream docStream) throws CeWeSVGDocumentException {
    myDocument.writeSVGDocument(docStream);
  }

  @Override
  public void writeViewportSVGDocument(OutputStream docStream) throws CeWeSVGDocumentException {
    myDocument.writeViewportSVGDocument(docStream);
  }

  @Override
  public Point getTrimmingOrigin() {
    return myDocument.getTrimmingOrigin();
  }

  @Override
  public ViewportRotation getProductionRotation() {
    return myDocument.getProductionRotation();
  }

  @Override
  public String getDesignID() {
    return metadata.getDesignID();
  }

  @Override
  public DOMCeWeSVGText getTextByContentId(String contentId) {
    return (DOMCeWeSVGText) this.myDocument.getTextByContentId(contentId);
  }

  @Override
  public void useHiResImages() {
    myDocument.useHiResImages();
  }

  @Override
  public void usePreviewImages() {
    myDocument.usePreviewImages();
  }

  @Override
  public boolean isCustomFillSupport() {
    return myDocument.isCustomFillSupport();
  }

  @Override
  public int getNumberOfImageAreas() {
    return metadata.getNumberOfImageAreas();
  }

  @Override
  public float[] getTrimmingMM() {
    return myDocument.getTrimmingMM();
  }

  @Override
  public void setDefaultTexts(TextTranslator localizedDocument) {
    myDocument.setDefaultTexts(localizedDocument);
  }

  /**
   * Prefers the master slot's text area; without one it uses the whole wrapped document.
   */
  @Override
  public Rectangle getBoundingBoxForText(float pixelToMMScale) {
    if (masterSlot != null) {
      return masterSlot.getBoundingBoxForText(this, pixelToMMScale);
    } else {
      return myDocument.getBoundingBoxForText(pixelToMMScale);
    }
  }

  ViewportWrapper getViewport() {
    return this.myDocument.getViewport();
  }

  @Override
  public Rectangle getBoundingBoxForText(String slotId, float pixelToMMScale) {
    // An unknown or empty slot falls back to the whole wrapped document's text area.
    DocumentSlot slot = this.slots.get(slotId);
    if (slot != null && slot.hasDocument()) {
      return slot.getBoundingBoxForText(this, pixelToMMScale);
    }
    return this.myDocument.getBoundingBoxForText(pixelToMMScale);
  }

  @Override
  public Long getDesignElementID() {
    return metadata.getDesignElementID();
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
    myDocument.setDesignElementID(designElementID);
  }

  /**
   * The wrapped document must allow CREATE_TEXT; then the master slot is tried first, and after
   * that the first filled slot that allows it, in HashMap order. If none qualifies, it throws.
   */
  @Override
  public SVGText createTextArea() throws UnsupportedContentOperationException {
    if (!myDocument.getSupportedOperations().contains(ContentOperation.CREATE_TEXT)) {
      throw new UnsupportedContentOperationException(
          ContentOperation.CREATE_TEXT, "Composed SVG does not support creating a new text area");
    }
    if (masterSlot != null
        && masterSlot.getContentOperations().contains(ContentOperation.CREATE_TEXT)) {
      return createTextAreaFor(masterSlot);
    }
    // otherwise use the first filled slot that can take a new text area
    for (DocumentSlot slot : slots.values()) {
      if (slot.hasDocument() && slot.getContentOperations().contains(ContentOperation.CREATE_TEXT)) {
        return createTextAreaFor(slot);
      }
    }
    throw new UnsupportedContentOperationException(
        ContentOperation.CREATE_TEXT,
        "Composed SVG does not contain a slot that can take a new text area");
  }

  /**
   * Looks up the slot's key by identity, regenerates its document in the current rotation, creates
   * the text there and writes the document back with the same master role. It then returns the
   * composed copy of the new text with this class as its listener. Document failures become
   * IllegalStateException.
   */
  private DOMCeWeSVGText createTextAreaFor(DocumentSlot slot) {
    for (Map.Entry<String, DocumentSlot> entry : slots.entrySet()) {
      if (entry.getValue() == slot) {
        try {
          CeWeSVGDocument slotDocument = getSlotDocument(entry.getKey());
          // Matching the rotation places the new text in the same orientation the composed
          // document shows.
          slotDocument.setViewportRotation(getViewportRotation());
          SVGText newTextArea = slotDocument.createTextArea();
          boolean isMaster = entry.getValue() == masterSlot;
          // Writing the document back rebuilds the layers, so the returned text has to be fetched
          // again from the composed document.
          setSlotDocument(entry.getKey(), slotDocument, isMaster);
          DOMCeWeSVGText copy =
              getTextByContentId((entry.getKey() + '.') + newTextArea.getContentId());
          copy.addTextMoveListener(this);
          return copy;
        } catch (CeWeSVGDocumentException e) {
          throw new IllegalStateException(
              "CeWeSVGDocumentException occured during creation of new text", e);
        }
      }
    }
    // should not happen.
    throw new IllegalStateException("Could not find the slot where to insert a new text area.");
  }

  @Override
  public void deleteTextByContentId(String contentId) throws UnsupportedContentOperationException {
    myDocument.deleteTextByContentId(contentId);
  }

  @Override
  public Set<ContentOperation> getSupportedOperations() {
    // The union of the operations of the filled slots, reduced to those the wrapped document
    // supports.
    EnumSet<ContentOperation> ops = EnumSet.noneOf(ContentOperation.class);
    for (DocumentSlot slot : slots.values()) {
      if (slot.hasDocument()) {
        ops.addAll(slot.getContentOperations());
      }
    }
    ops.retainAll(myDocument.getSupportedOperations());
    return ops;
  }

  @Override
  public Map<String, String> getTemplateProperties() {
    // Wrapped document properties come first, and slot properties override them on equal keys,
    // with slots taken in HashMap order.
    Map<String, String> params = new HashMap<String, String>(myDocument.getTemplateProperties());
    for (DocumentSlot slot : slots.values()) {
      if (slot.hasDocument()) {
        params.putAll(slot.getTemplateProperties());
      }
    }
    return params;
  }

  @Override
  public DOMCeWeSVGText notifyTextMoved(DOMCeWeSVGText text) {
    // move the text to the slot where it was dropped.

    DefaultPoint currentMidPoint = new DefaultPoint(text.getBoundingBoxOrigin(1.0f, true));
    DefaultDimension bbDimension = text.getBoundingBoxDimension(1.0f);
    currentMidPoint.translate(bbDimension.getWidth() / 2.0f, bbDimension.getHeight() / 2.0f);

    DocumentSlot slot = null;
    // If the midpoint lies in the text's own slot, the text is returned unchanged; otherwise the
    // last filled slot containing it wins, and if none contains it the text stays where it is.
    for (Map.Entry<String, DocumentSlot> entry : this.slots.entrySet()) {
      if (entry.getValue().hasDocument()) {
        if (entry.getValue().getBoundingBoxForText(this, 1.0f).contains(currentMidPoint)) {
          if (text.getContentId().startsWith(entry.getKey() + ".")) {
            // same slot, don't need to move to child document
            return text;
          }
          slot = entry.getValue();
        }
      }
    }
    if (slot != null) {
      return moveTextToSlot(text, slot);
    }
    return text;
  }

  /**
   * Creates a text area in the target slot, copies the style, text, default flag and size, and
   * shifts it by the difference of origins so it lands where the old text was; old (50, 80) and
   * new (10, 10) give a move of (40, 70). If sizing or moving fails, the new area is deleted and
   * the old text is returned.
   */
  private DOMCeWeSVGText moveTextToSlot(DOMCeWeSVGText text, DocumentSlot slot) {
    DOMCeWeSVGText newTextArea = createTextAreaFor(slot);
    newTextArea.setStyle(text.getStyle());
    newTextArea.setText(text.getText());
    newTextArea.setIsDefaultText(text.hasDefaultText());
    DefaultDimension dim = text.getBoundingBoxDimension(1.0f);
    try {
      newTextArea.setSize(dim.getWidth(), dim.getHeight());
      // new size may be different than old size, but thats ok.
      DefaultPoint oldPos = text.getBoundingBoxOrigin(1.0f, true);
      DefaultPoint newPos = newTextArea.getBoundingBoxOrigin(1.0f, true);
      newTextArea.move(oldPos.getX() - newPos.getX(), oldPos.getY() - newPos.getY());

      newTextArea.addTextMoveListener(this);
      // The old text is deleted only after the new one is placed and listened to.
      text.delete();

      return newTextArea;
    } catch (UnsupportedContentOperationException e) {
      try {
        newTextArea.delete();
        return text;
      } catch (UnsupportedContentOperationException e1) {
        // this should not happen
        throw new IllegalStateException(
            "Can not adjust newly created text but can also not revert the creation.", e1);
      }
    }
  }

  @Override
  public CeWeSVGDocument applyLayout(Layout layout) throws CeWeSVGDocumentException {
    // Works on a deep copy, so this document keeps its own layout and content.
    DOMCeWeComposedSVG copy = deepCopy();
    copy.myDocument = (DOMCeWeSVGDocument) copy.myDocument.applyLayout(layout);
    copy.appliedLayout = layout;
    return copy;
  }

  @Override
  public Layout getAppliedLayout() {
    return this.appliedLayout;
  }

  @Override
  public int getNumberOfCSS() {
    // Counts the titles in the CSS table, so a URI set without a title is not included.
    return this.getCSSTitles().size();
  }

  @Override
  public Color getCustomFill() {
    return myDocument.getCustomFill();
  }

  @Override
  public List<SVGClickArea> getClickAreas() {
    return myDocument.getClickAreas();
  }

  @Override
  public SVGClickArea getClickAreaByContentId(String contentId) {
    return myDocument.getClickAreaByContentId(contentId);
  }

  @Override
  public boolean hasLayoutSupport() {
    return myDocument.hasLayoutSupport();
  }

  @Override
  public List<Video> getVideos() {
    return myDocument.getVideos();
  }

  @Override
  public Video getVideoByClickId(String contentId) {
    return myDocument.getVideoByClickId(contentId);
  }

  @Override
  public int getNumberOfVideos() {
    return myDocument.getNumberOfVideos();
  }
}
