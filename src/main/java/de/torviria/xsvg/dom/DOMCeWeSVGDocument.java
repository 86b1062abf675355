/*
 * Wraps a W3C DOM document holding an SVG template and exposes its template metadata, layers,
 * texts, click areas, videos, stylesheet instructions and layout support through the document
 * interface. Most metadata is read from the single template element, which is looked up once and
 * cached in templateTag. Click areas and videos are rebuilt together by createClickAreas, which
 * runs at construction and on setDom. Operations that add elements (new text areas, layouts) edit
 * the DOM and then call updateLayers so the layer and text lists match it; updateLayers is
 * forwarded to a parent document when one is set. Layouts and trimmed output work on a deep copy,
 * so the receiving document's DOM is left unchanged.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.CeWeSVGImageLayer;
import de.torviria.xsvg.CeWeSVGLayer;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Layout;
import de.torviria.xsvg.LayoutArea;
import de.torviria.xsvg.LayoutException;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.Rectangle;
import de.torviria.xsvg.SVGClickArea;
import de.torviria.xsvg.SVGImage;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.UnsupportedContentOperationException;
import de.torviria.xsvg.Video;
import de.torviria.xsvg.common.AbstractCeWeSVGDocument;
import de.torviria.xsvg.common.ViewportWrapper;
import de.torviria.xsvg.font.Fill;
import de.torviria.xsvg.font.TextStyle;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.SVGRotation;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.SVGUtil;
import de.torviria.xsvg.xml.TagName;
import de.torviria.xsvg.xml.XLinkAttribute;
import de.brilaro.awt.Color;
import de.brilaro.core.lang.UtilBoolean;
import de.brilaro.core.text.UtilText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * DOM-backed document; the fields below are caches derived from the DOM and must be rebuilt when
 * the DOM changes in ways that affect them.
 */
public class DOMCeWeSVGDocument extends AbstractCeWeSVGDocument<Document, DOMCeWeSVGLayer> implements CeWeSVGDocument,
    Serializable {

  private static final long serialVersionUID = 1075216998035875968L;

  /**
   * holds all click areas mapped by their contentid.
   * 
   */
  private Map<String, SVGClickArea> clickAreas;

  /**
   * the designid of this document.
   * 
   */
  private String designID;

  /**
   * true if this document is marked as locked.
   * 
   */
  private boolean isLocked;

  /**
   * if the document contains a processing instruction with a stylesheet link, that instruction is stored in this
   * field.
   * 
   */
  private ProcessingInstruction styleNode;

  /**
   * stores the supported operations.
   */
  private Set<ContentOperation> supportedOperations;

  /**
   * the template id.
   * 
   */
  private String templateID;

  /**
   * stores the template tag.
   * 
   */
  private Element templateTag;

  /**
   * holds all videos defined in the document mapped by their clickarea contentid.
   */
  private Map<String, Video> videos;

  /**
   * if set, layer updates are delegated to this document.
   */
  private CeWeSVGDocument parent = null;

  /**
   * Serializes the whole document into an in-memory buffer; ByteArrayOutputStream.toString()
   * decodes the bytes with the platform default charset.
   */
  public static String toDocumentString(Document d) throws CeWeSVGDocumentException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(d, out);
    return out.toString();
  }

  private static void write(Document d, OutputStream out) throws CeWeSVGDocumentException {
    DOMUtil.write(d, out);
  }

  /**
   * Sets the root element's viewBox to the box starting at upperLeftPoint with the given
   * dimension, and its width and height to that dimension, so only the trimmed region is shown at
   * its own size.
   */
  private static void trim(Document d, Point upperLeftPoint, Dimension dimension) {
    Element rootElement = d.getDocumentElement();
    SVGUtil.setBox(rootElement, SVGAttribute.VIEWBOX, upperLeftPoint, dimension);
    SVGUtil.setDimension(rootElement, dimension);
  }

  /**
   * The template and design ids are read and cached here, so later getters return the stored
   * values without searching the DOM again; click areas are built last because they need the
   * content-id machinery of the fully constructed document.
   */
  public DOMCeWeSVGDocument(Document content, URI documentURI, int convertFlags) throws CeWeSVGDocumentException {
    super(content, documentURI, convertFlags);
    // read the template and design ids early
    getTemplateID();
    getDesignID();

    // now populate the clickareas so we do not have to extract them every time
    createClickAreas();
  }

  public DOMCeWeSVGDocument(Document content, URI documentURI) throws CeWeSVGDocumentException {
    // Convenience constructor with no convert flags (0).
    this(content, documentURI, 0);
  }

  @Override
  protected void initialize() throws CeWeSVGDocumentException {

    // Boolean.valueOf is true only for the text "true" in any letter case; every other value, such
    // as "yes" or "1", leaves the document unlocked.
    if (DOMUtil.hasAttribute(getTemplateTag(), CeWeAttribute.LOCKED)) {
      this.isLocked = Boolean.valueOf(DOMUtil.getAttributeString(getTemplateTag(), CeWeAttribute.LOCKED));
    } else {
      this.isLocked = false;
    }

    EnumSet<ContentOperation> supportedOperations = EnumSet.noneOf(ContentOperation.class);
    // Text creation is allowed for any value other than exactly lowercase "false", so a missing
    // attribute or "False" still enables it.
    if (!"false".equals(DOMUtil.getAttributeString(getTemplateTag(), CeWeAttribute.NEW_TEXT))) {
      supportedOperations.add(ContentOperation.CREATE_TEXT);
    }

    String newImageAttribute = DOMUtil.getAttributeString(getTemplateTag(), CeWeAttribute.NEW_IMAGE);
    // Image creation rule: attribute present and exactly "true" allows it; attribute present with
    // any other value forbids it; attribute absent allows it only when the document is not locked.
    if (newImageAttribute != null)
    {
      if("true".equals(newImageAttribute)){
        supportedOperations.add(ContentOperation.CREATE_IMAGE);
      }
    } else if (!isLocked) {
      supportedOperations.add(ContentOperation.CREATE_IMAGE);
    }
    // Stored unmodifiable because getSupportedOperations hands out this set directly.
    this.supportedOperations = Collections.unmodifiableSet(supportedOperations);
  }

  @Override
  protected void createClickAreas() throws CeWeSVGDocumentException {
    // The previous areas' content ids are released first so the same ids can be registered again
    // by checkUniqueContentID in the loop below.
    if (clickAreas != null) {
      // remove contentIds of previously saved click areas
      for (String clickId : clickAreas.keySet()) {
        removeCeWeContentId(clickId);
      }
    }
    // we recreate them from scratch so any changes in the document get updated
    clickAreas = new HashMap<String, SVGClickArea>();
    videos = new HashMap<String, Video>();

    // Searches every rect element in the whole document, not only those inside layers.
    NodeList rectangles = DOMUtil.getElementsByTagName(getContent(), SVGTag.RECTANGLE);
    for (int i = 0; i < rectangles.getLength(); ++i) {
      Node node = rectangles.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element) node;
        // A rectangle becomes a click area only if it has the click attribute and its disabled
        // attribute does not read as true.
        if (DOMUtil.hasAttribute(e, CeWeAttribute.CLICK)) {
          if (!UtilBoolean.toBoolean(DOMUtil.getAttributeString(e, CeWeAttribute.DISABLED))) {
            String contentIDWithoutPrefix = DOMUtil.getAttributeString(e, CeWeAttribute.CLICK);
            // The click area map is keyed by the prefixed id, while videos use the unprefixed one;
            // getClickAreaByContentId and getVideoByClickId therefore expect different forms of
            // the same id.
            String contentID = getNewContentIDWithPrefix(contentIDWithoutPrefix);
            SVGClickArea area = new DOMSVGClickArea(this, e, contentID);
            clickAreas.put(contentID, area);
            checkUniqueContentID(contentID);

            // check if a video is linked to that clickarea. if so, create a video and add it to the videos list
            // for the clickarea
            if (DOMUtil.hasAttribute(e, CeWeAttribute.VIDEO_FRAMES)
                || DOMUtil.hasAttribute(e, CeWeAttribute.VIDEO_QRCODE)) {
              createVideo(e, contentIDWithoutPrefix);
            }
          }
        }
      }
    }
  }

  /**
   * Several rectangles may share one click id; each new DOMVideo absorbs the video already stored
   * under that id and replaces it, so with rectangles A and B both using id "x", the stored video
   * for "x" is B's merged with A's.
   */
  private void createVideo(Element clickAreaElement, String contentIDWithoutPrefix) {
    DOMVideo video = new DOMVideo(clickAreaElement, contentIDWithoutPrefix, this);
    // check if we have extracted a video for this clickarea before -> merge them
    if (videos.containsKey(contentIDWithoutPrefix)) {
      video.merge(videos.get(contentIDWithoutPrefix));
    }
    videos.put(contentIDWithoutPrefix, video);
  }

  @Override
  public AbstractCeWeSVGDocument<Document, DOMCeWeSVGLayer> clone() {
    return deepCopy();
  }

  @Override
  public Document getDom() {
    // write the text styles back into the dom before returning it
    synchronized (getContent()) {
      for (SVGText t : getTexts()) {
        t.synchronizeTextStyle();
      }
    }
    return getContent();
  }

  /**
   * Used to set a new content to this document. Only the document returned by getDom() is accepted.
   * 
   * @param newContent
   * @throws CeWeSVGDocumentException
   */
  @Override
  public void setDom(Document newContent) throws CeWeSVGDocumentException {
    // Identity comparison: only the very instance returned by getDom is accepted, so callers must
    // edit that DOM in place; click areas are then rebuilt, while layers and texts are not.
    if (getContent() != newContent)
      throw new IllegalArgumentException(
          "The specified document may be no other document than returned by getDom()");
    createClickAreas();
  }

  @Override
  public DOMCeWeSVGDocument copy() {
    try {
      return new DOMCeWeSVGDocument((Document) getDom().cloneNode(true), getDocumentURI(), getLayerCount());
    } catch (CeWeSVGDocumentException e) {
      throw new IllegalStateException(String.format("Cloning the CeWeSVGDocument %s failed!", getDocumentURI()),
          e);
    }
  }

  @Override
  protected Document getContent() {
    return super.getContent();
  }

  /**
   * Lazily finds the template element; exactly one must exist anywhere in the document, otherwise
   * the checked exception is wrapped in an IllegalStateException because callers do not declare
   * it. The result is cached for all later calls.
   */
  Element getTemplateTag() {
    try {
      if (templateTag == null) {
        NodeList templateTags = DOMUtil.getElementsByTagName(getContent(), CeWeTag.TEMPLATE);
        if (templateTags.getLength() != 1) { throw new CeWeSVGDocumentException(
            String.format("Missing tag name %s in document %s", CeWeTag.TEMPLATE.toString(),
                getDocumentURI())); }
        templateTag = (Element) templateTags.item(0);
      }
      return templateTag;
    } catch (CeWeSVGDocumentException e) {
      // should not occure if the document is once fully constructed
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void setDefaultProcessingInstruction(Object processingInstruction) {
    this.styleNode = (ProcessingInstruction) processingInstruction;
  }

  @Override
  public void setCSSURI(URI cssURI) {
    if (styleNode != null) {
      URI resolvedCssURI = getDocumentURI().resolve(cssURI);
      ProcessingInstruction preselectedStyle = findProcessingInstructionWithMatchingURI(resolvedCssURI);
      if (preselectedStyle != null) {
        // make style node alternate
        String styleAsString = styleNode.getData();
        String alternateAttr = getPseudoAttribute(ALTERNATE_PATTERN, styleAsString);
        if (alternateAttr == null) {
          String alternateYes = styleAsString + " alternate=\"yes\"";
          styleNode.setData(alternateYes);
        }

        styleNode = preselectedStyle;
      }
      String resolvedCssURIString = resolvedCssURI.toString();
      // Only the first href pseudo-attribute is replaced; the regex captures any quoted value.
      String newData = styleNode.getData().replaceFirst("href=\"([^\"]*)\"",
          "href=\"" + resolvedCssURIString + "\"");
      newData = newData.replaceFirst(" ?alternate=\"yes\"", "");
      styleNode.setData(newData);
      setCurrentStyleURI(resolvedCssURI);
    }
  }

  /**
   * Returns the first processing instruction whose href, resolved against the document URI, equals
   * cssURI; instructions lacking an href or title, or with an unparsable href, are skipped, and a
   * failure listing the instructions yields null.
   */
  private ProcessingInstruction findProcessingInstructionWithMatchingURI(URI cssURI) {
    ProcessingInstruction result = null;
    try {
      for (Object pi : getProcessingInstructions()) {
        String styleAsString = getProcessingInstruction(pi);
        String href = getPseudoAttribute(HREF_PATTERN, styleAsString);
        if (href == null) continue;
        String title = getPseudoAttribute(TITLE_PATTERN, styleAsString);
        if (title == null) continue;
        try {
          URI brokenCssUri = new URI(href);
          URI cssUri = getDocumentURI().resolve(brokenCssUri);
          if (cssURI.equals(cssUri)) return (ProcessingInstruction) pi;
        } catch (URISyntaxException e) {
        }
      }
    } catch (CeWeSVGDocumentException e) {
    }
    return result;
  }

  @Override
  protected void removeLayer(DOMCeWeSVGLayer layer) {
    // remove the element from the dom before the layer itself is removed
    removeLayerElement(layer);
    super.removeLayer(layer);
  }

  /**
   * The layer element's parent may be an element or the document node; an element with no parent
   * is left alone.
   */
  private void removeLayerElement(DOMCeWeSVGLayer layer) {
    Element layerElement = layer.getLayerElement();
    Node parentNode = layerElement.getParentNode();
    if (parentNode instanceof Element) {
      ((Element) parentNode).removeChild(layerElement);
    } else if (parentNode instanceof Document) {
      ((Document) parentNode).removeChild(layerElement);
    }
  }

  @Override
  public String getCategory() {
    List<Element> categoryTags = DOMUtil.getChildElements(getTemplateTag(), CeWeTag.CATEGORY);
    return categoryTags.get(0).getTextContent().trim();
  }

  @Override
  public String[] getProducts() {
    return DOMUtil.getChildElementsValues(getTemplateTag(), CeWeTag.PRODUCT);
  }

  @Override
  protected float findRenderResolution() {
    return DOMUtil.getAttributeFloat(getTemplateTag(), CeWeAttribute.RENDER_RESOLUTION);
  }

  @Override
  protected float findSvgResolution() {
    return DOMUtil.getAttributeFloat(getTemplateTag(), CeWeAttribute.SVG_RESOLUTION);
  }

  @Override
  public String getTemplateID() {
    if (templateID == null) {
      List<Element> templateIdTags = DOMUtil.getChildElements(templateTag, CeWeTag.TEMPLATE_ID);
      if (templateIdTags.size() == 1) {
        templateID = DOMUtil.getTextOnlyContent(templateIdTags.get(0)).trim();
      }
      // use default if no templateId is set
      else {
        templateID = super.getTemplateID();
      }
    }
    return templateID;
  }

  @Override
  public String getDesignID() {
    if (designID == null) {
      List<Element> designIdTags = DOMUtil.getChildElements(templateTag, CeWeTag.DESIGN_ID);
      if (designIdTags.size() == 1) {
        designID = DOMUtil.getTextOnlyContent(designIdTags.get(0)).trim();
      }
      // use default if no designId is set
      else {
        designID = super.getDesignID();
      }
    }
    return designID;
  }

  @Override
  protected Long getDesignElementIDFromDocument() {
    List<Element> designElementIdTags = DOMUtil.getChildElements(templateTag, CeWeTag.DESIGN_ELEMENT_ID);
    if (designElementIdTags.size() == 1) { return Long.valueOf(DOMUtil.getTextOnlyContent(
        designElementIdTags.get(0)).trim()); }
    return null;
  }

  @Override
  protected void write(boolean trim, boolean removeUnchangedImages, OutputStream out)
      throws CeWeSVGDocumentException {
    write(getDocumentTrimmedRemoveDefaults(trim, removeUnchangedImages), out);
  }

  /**
   * With either flag set, all changes are made on a deep copy so this document keeps its own DOM;
   * with both false, this document's own DOM is returned, styles synchronized through getDom.
   */
  Document getDocumentTrimmedRemoveDefaults(boolean trim, boolean removeUnchangedImages) {
    // either trim or unchanged images will be removed. in both cases, a "copy" of the document will have to be
    // created, so make that copy early in order to streamline the following operations

    boolean makeCopy = removeUnchangedImages || trim;
    DOMCeWeSVGDocument originalDocument = makeCopy ? (DOMCeWeSVGDocument) deepCopy() : this;

    // Default images and texts are removed before trimming, so trimming applies to the reduced
    // copy.
    if (removeUnchangedImages) originalDocument.removeDefaultImagesAndText();

    if (trim) originalDocument.trimAndRotate();

    Document documentToWrite = originalDocument.getDom();

    if (!makeCopy) {
      try {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Node importedNode = doc.importNode(documentToWrite.getDocumentElement(), true);
        doc.appendChild(importedNode);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return documentToWrite;
  }

  @Override
  protected List<URI> findPages() throws CeWeSVGDocumentException {
    List<Element> multipageElements = findMultipageElements();
    // multiple multipage tags are not allowed
    if (multipageElements.size() > 1) throw new CeWeSVGDocumentException("Can not handle more than one multipart section!");
    if (multipageElements.size() > 0) {
      List<String> pageURIs = new ArrayList<String>();
      List<Element> pages = DOMUtil.getChildElements(multipageElements.get(0), CeWeTag.PAGE);
      for (Element e : pages) {
        String pageURIString = DOMUtil.getAttributeString(e, XLinkAttribute.HREF);
        pageURIs.add(pageURIString);
      }
      List<URI> result = new ArrayList<URI>(pageURIs.size());
      for (String r : pageURIs) {
        URI pageURI = getDocumentURI().resolve(r);
        result.add(pageURI);
      }
      if (result.size() < 1 || !result.contains(getDocumentURI())) { throw new CeWeSVGDocumentException(
          "At least the document itself must be included in the multipage pages list!"); }
      return result;
    } else {
      return Collections.singletonList(getDocumentURI());
    }
  }

  @Override
  protected File getThumbnailInternal() throws CeWeSVGDocumentException {
    List<Element> thumbnailElements = DOMUtil.getChildElements(templateTag, CeWeTag.THUMBNAIL);
    if (thumbnailElements.size() > 1) { throw new CeWeSVGDocumentException(
        "at most one thumbnail may be specified!"); }

    // a thumbnail is optional, so we can return null here directly if no thumbnail is specified
    if (thumbnailElements.size() == 1) {
      if (DOMUtil.hasAttribute(thumbnailElements.get(0), XLinkAttribute.HREF)) {
        String thumbnailLocation = DOMUtil.getAttributeString(thumbnailElements.get(0), XLinkAttribute.HREF);
        if (thumbnailLocation.length() == 0) { throw new CeWeSVGDocumentException(
            "required href attribute for thumbnail is empty!"); }
        return DOMUtil.resolveToFile(thumbnailLocation, getDocumentURI(),
            "can not resolve thumbnail attribute to a file! " + getDocumentURI());
      } else {
        throw new CeWeSVGDocumentException("required href attribute for thumbnail is missing!");
      }
    }
    return null;
  }

  /**
   * A group counts as a layer exactly when it carries the layer-type attribute, whatever its
   * value.
   */
  protected boolean isLayer(Element element) {
    return DOMUtil.hasAttribute(element, CeWeAttribute.LAYERTYPE);
  }

  @Override
  protected void trimAndRotate() {
    SVGRotation rotationInformation = getViewport().getSVGRotation();

    // prepend the viewport rotation to every group directly inside the document element
    List<Element> directChildGroups = DOMUtil.getChildElements(getContent().getDocumentElement(), SVGTag.GROUP);
    for (Element g : directChildGroups) {
      SVGUtil.prependRotation(g, rotationInformation);
    }

    ((DOMViewportWrapper) getViewport()).removeTrimming();
    trim(getContent(), getViewport().getRotatedTrimmedOrigin(), getViewport().getRotatedTrimmedDimension());
  }

  @Override
  protected ViewportWrapper createViewport() throws CeWeSVGDocumentException {
    return new DOMViewportWrapper(this);
  }

  @Override
  protected String findPriceSubclass(TagName namespace) throws CeWeSVGDocumentException {
    return DOMUtil.getChildValueOrFail(getTemplateTag(), namespace, "missing content information "
        + namespace.toString());
  }

  @Override
  protected String findReferencesContentId() throws CeWeSVGDocumentException {
    return DOMUtil.getChildValueOrFail(getTemplateTag(), CeWeTag.REF_CONTENT_ID,
        "missing reference content id");
  }

  /**
   * Returns the multipage elements of the template tag.
   * 
   * @return
   */
  protected List<Element> findMultipageElements() {
    return DOMUtil.getChildElements(getTemplateTag(), CeWeTag.MULTIPAGE);
  }

  @Override
  protected List<String> findSubCategories() {
    List<String> result = new ArrayList<String>();
    for (Element e : DOMUtil.getChildElements(getTemplateTag(), CeWeTag.SUBCATEGORY)) {
      result.add(DOMUtil.getTextOnlyContent(e).trim());
    }
    return result;
  }

  @Override
  protected List<DOMCeWeSVGLayer> createLayers() throws CeWeSVGDocumentException {
    List<DOMCeWeSVGLayer> result = new ArrayList<DOMCeWeSVGLayer>();
    for (Element layerNode : createLayerElements()) {
      result.add(createLayer(layerNode));
    }
    return result;
  }

  /**
   * Collects all descendant groups of the root and then removes those without the layer-type
   * attribute.
   */
  private List<Element> createLayerElements() {
    List<Element> result = DOMUtil.getDescendentElementsByName(getContent().getDocumentElement(),
        SVGTag.GROUP);
    for (Iterator<Element> iter = result.iterator(); iter.hasNext();) {
      if (!isLayer(iter.next())) iter.remove();
    }
    return result;
  }

  /**
   * Transfer and reference layers need exactly one direct image child, otherwise an exception is
   * thrown; a transfer layer also registers its image's content id for the uniqueness check.
   * Render layers become default layers and any other type value is rejected.
   */
  private DOMCeWeSVGLayer createLayer(Element layerElement) throws CeWeSVGDocumentException {
    CeWeSVGLayer.Type layerType = CeWeSVGLayer.Type.fromString(DOMUtil.getAttributeString(layerElement,
        CeWeAttribute.LAYERTYPE));
    if (layerType == CeWeSVGLayer.Type.TRANSFER || layerType == CeWeSVGLayer.Type.REFERENCE) {
      List<Element> childImages = DOMUtil.getChildElements(layerElement, SVGTag.IMAGE);
      if (childImages.size() > 1) { throw new CeWeSVGDocumentException(
          "more than one image element found in transfer/reference layer! " + " in "
              + getDocumentURI().toString()); }
      if (childImages.size() == 1) {
        switch (layerType) {
          case TRANSFER:
            DOMCeWeSVGImageLayer trafoLayer = createImageLayer(layerElement, childImages.get(0));
            checkUniqueContentID(trafoLayer.getImage().getContentId());
            return trafoLayer;
          case REFERENCE:
            return createReferenceLayer(layerElement, childImages.get(0));
          default:
            break;
        }
      } else {
        throw new CeWeSVGDocumentException("transfer/reference layer with no image element found! in "
            + getDocumentURI().toString());
      }
    }
    if (layerType == CeWeSVGLayer.Type.RENDER) {
      return createSVGLayer(layerElement);
    } else {
      throw new CeWeSVGDocumentException("unknown layer type in " + getDocumentURI().toString());
    }
  }

  @Override
  protected List<SVGText> createTexts() throws CeWeSVGDocumentException {
    List<SVGText> result = new ArrayList<SVGText>();
    for (DOMCeWeSVGLayer l : getLayers()) {
      result.addAll(getTexts(l));
    }
    return result;
  }

  /**
   * Returns a list of the text elements found in the given layer.
   * 
   * @param l
   * @return
   * @throws CeWeSVGDocumentException
   */
  protected List<SVGText> getTexts(DOMCeWeSVGLayer l) throws CeWeSVGDocumentException {
    List<SVGText> result = new ArrayList<SVGText>();
    for (Element e : DOMUtil.getElementsByAttribute(l.getLayerElement(), CeWeAttribute.CONTENT_ID)) {
      if (DOMUtil.hasTagName(e, SVGTag.TEXT) || DOMUtil.hasTagName(e, SVGTag.TSPAN)
          || DOMUtil.hasTagName(e, CeWeTag.TEXTAREA)) {
        SVGText text = createSVGText(l, e);
        if (text == null) continue;
        checkUniqueContentID(text.getContentId());
        result.add(text);
      }
    }
    return result;
  }

  protected DefaultDOMCeWeSVGLayer createSVGLayer(Element layerElement) {
    return new DefaultDOMCeWeSVGLayer(this, layerElement);
  }

  protected DOMCeWeSVGImageLayer createImageLayer(Element layerElement, Element imageElement)
      throws CeWeSVGDocumentException {
    return new DOMCeWeSVGImageLayer(this, layerElement, imageElement);
  }

  protected DOMCeWeSVGReferenceLayer createReferenceLayer(Element layerElement, Element imageElement)
      throws CeWeSVGDocumentException {
    return new DOMCeWeSVGReferenceLayer(this, layerElement, imageElement);
  }

  /**
   * A tspan is turned into a text for its enclosing text element: if there is no enclosing text
   * element, or it already has a content id, null is returned. Otherwise the text element receives
   * a content id joined from its tspans' ids (tspans "a" and "b" give "a-b"), the tspan's style
   * merged over its own, and its whitespace collapsed; since it now has a content id, further
   * tspans in the same text return null.
   */
  protected SVGText createSVGText(DOMCeWeSVGLayer l, Element e) throws CeWeSVGDocumentException {
    if (DOMUtil.hasTagName(e, SVGTag.TSPAN)) {
      Element parentElement = (Element) e.getParentNode();
      // walk up to the enclosing text element
      while (parentElement != null && !DOMUtil.hasTagName(parentElement, SVGTag.TEXT)) {
        Node ancestor = parentElement.getParentNode();
        parentElement = ancestor instanceof Element ? (Element) ancestor : null;
      }

      if (parentElement == null || DOMUtil.hasAttribute(parentElement, CeWeAttribute.CONTENT_ID)) return null;

      // if the parent text element has no contentid, generate a new one and merge styles
      StringBuilder contentIdString = new StringBuilder();
      // Every descendant tspan contributes, in the order the lookup returns them, not just the one
      // being processed.
      for (Element tspan : DOMUtil.getDescendentElementsByName(parentElement, SVGTag.TSPAN)) {

        if (contentIdString.length() > 0) contentIdString.append("-");

        String contentId = DOMUtil.getAttributeString(tspan, CeWeAttribute.CONTENT_ID);
        contentIdString.append(contentId);
      }

      DOMUtil.setAttributeString(parentElement, CeWeAttribute.CONTENT_ID, contentIdString.toString());

      String parentStyleString = DOMUtil.getAttributeString(parentElement, SVGAttribute.STYLE);
      String styleString = DOMUtil.getAttributeString(e, SVGAttribute.STYLE);

      TextStyle parentStyle = new TextStyle(getSVGResolution());
      // order is important -> child should overwrite parent
      parentStyle.setAttributes(parentStyleString);
      // Only the style of the tspan being processed is merged; styles of its sibling tspans are
      // not.
      parentStyle.setAttributes(styleString);

      parentStyleString = parentStyle.getStyleString();
      DOMUtil.setAttributeString(parentElement, SVGAttribute.STYLE, parentStyleString);

      String parentTextContent = parentElement.getTextContent();
      // Runs of two or more whitespace characters become one space, e.g. "Hello\n    World"
      // becomes "Hello World"; a single newline stays.
      parentTextContent = parentTextContent.replaceAll("\\s\\s+", " ");
      // setTextContent replaces all children, so the tspan elements are removed and only their
      // joined text remains.
      parentElement.setTextContent(parentTextContent);
      return new DOMCeWeSVGText(l, parentElement);
    }
    return new DOMCeWeSVGText(l, e);
  }

  @Override
  protected List<Object> getProcessingInstructions() throws CeWeSVGDocumentException {
    List<Object> processingInstructionList = new ArrayList<Object>();

    Node firstChild = getContent().getFirstChild();
    while (firstChild != null) {
      if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
        // no processing instruction before document node
        break;
      }
      if (firstChild.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
        processingInstructionList.add(firstChild);
      }
      firstChild = firstChild.getNextSibling();
    }
    return processingInstructionList;
  }

  @Override
  protected String getProcessingInstruction(Object processingInstruction) throws CeWeSVGDocumentException {
    return ((ProcessingInstruction) processingInstruction).getData();
  }

  @Override
  public void useHiResImages() {
    List<DOMCeWeSVGLayer> layers = getLayers();
    for (DOMCeWeSVGLayer layer : layers) {
      if (layer.isReferenceLayer()) {
        ((DOMCeWeSVGReferenceLayer) layer).useHiResImage();
      }
    }
  }

  @Override
  public void usePreviewImages() {
    List<DOMCeWeSVGLayer> layers = getLayers();
    for (DOMCeWeSVGLayer layer : layers) {
      if (layer.isReferenceLayer()) {
        ((DOMCeWeSVGReferenceLayer) layer).usePreviewImage();
      }
    }
  }

  @Override
  protected void initCustomFillSupport() throws CeWeSVGDocumentException {
    boolean val = DOMUtil.existsElementWithAttribute(this.getDom().getDocumentElement(),
        CeWeAttribute.CUSTOM_FILL);
    setCustomFillSupport(val);
  }

  @Override
  public void setCustomFill(Color color) {
    Document document = this.getDom();
    List<Element> elementsWithCustomFill = DOMUtil.getElementsByAttribute(document.getDocumentElement(),
        CeWeAttribute.CUSTOM_FILL);

    // manual work required, that is the work of a style sheet
    for (Element el : elementsWithCustomFill) {
      DOMUtil.setAttributeString(el, SVGAttribute.FILL, SVGUtil.toHexString(color));
    }
  }

  /**
   * Returns true if the document is marked as locked.
   * 
   * @return
   */
  protected boolean isLocked() {
    return isLocked;
  }

  @Override
  public SVGText createTextArea() throws UnsupportedContentOperationException {
    if (!getSupportedOperations().contains(ContentOperation.CREATE_TEXT)) { throw new UnsupportedContentOperationException(
        ContentOperation.CREATE_TEXT,
        "Creating a new text area is not supported by this document. " + getDocumentURI()); }
    Document content = getDom();
    Element layer = null;
    int layerCount = getLayerCount();
    if (layerCount > 0) {
      DOMCeWeSVGLayer lastLayer = getLayer(layerCount - 1);
      Element lastLayerElement = lastLayer.getLayerElement();
      if (lastLayer.isRenderLayer() && DOMUtil.hasAttribute(lastLayerElement, CeWeAttribute.LAYER_FOR_NEW_TEXT)) {
        layer = lastLayerElement;
      }
    }
    if (layer == null) {
      // create new render layer
      layer = DOMUtil.createElement(content, SVGTag.GROUP);
      DOMUtil.setAttributeString(layer, CeWeAttribute.LAYERTYPE, CeWeSVGLayer.Type.RENDER.toString());
      // mark it as carrier for new texts
      DOMUtil.setAttributeString(layer, CeWeAttribute.LAYER_FOR_NEW_TEXT, "true");

      // check if there are layers
      if (layerCount == 0) {
        content.getDocumentElement().appendChild(layer);
      } else {
        DOMCeWeSVGLayer lastLayer = getLayer(layerCount - 1);
        Element lastLayerElement = lastLayer.getLayerElement();
        Node parent = lastLayerElement.getParentNode();
        parent.appendChild(layer);
      }
    }

    // Geometry example: trimming origin (0,0) and a box at (100,200) of size 400x200 give a
    // dimension of 200x100 and a point of (100+100, 200+50) = (200,250), i.e. the box origin moved
    // by a quarter of the box size.
    Rectangle textArea = getBoundingBoxForText(1);
    DefaultPoint origin = new DefaultPoint(getTrimmingOrigin());
    origin.translate(textArea.getUpperLeftPoint().getX(), textArea.getUpperLeftPoint().getY());
    DefaultDimension dim = new DefaultDimension(textArea.getDimension());
    dim.scale(0.5);
    origin.translate(dim.getWidth() / 2.0f, dim.getHeight() / 2.0f);

    Element textAreaElement = createTextAreaElement(layer, origin, dim);
    String contentID = DOMUtil.getAttributeString(textAreaElement, CeWeAttribute.CONTENT_ID);
    return getTextByContentId(contentID);
  }

  @Override
  public Set<ContentOperation> getSupportedOperations() {
    return this.supportedOperations;
  }

  @Override
  protected Map<String, String> readTemplateProperties() {
    Map<String,String> map = new HashMap<String,String>();
    if(DOMUtil.hasAttribute(templateTag, CeWeAttribute.PROPERTIES)){
      String properties = DOMUtil.getAttributeString(templateTag, CeWeAttribute.PROPERTIES);
      StringTokenizer st = new StringTokenizer(properties, ";");
      while(st.hasMoreTokens()){
        String kv = st.nextToken();
        String[] parts = kv.split(":");
        if(parts.length == 2){
          String key = parts[0].trim();
          if(key.length()>0){
            map.put(key, parts[1].trim());
          }
        }
      }
    }
    return Collections.unmodifiableMap(map);
  }
  
  /**
   * Package-private hook; once set, updateLayers calls go to the parent instead of this document.
   */
  void setParentDocument(CeWeSVGDocument parent){
    this.parent = parent;
  }
  
  @Override
  public void updateLayers() throws CeWeSVGDocumentException {
    // in case the document has a parent, update parent layers and return. if no parent exists, call the ordinary
    // update operation
    if (this.parent != null) {
      parent.updateLayers();
    } else {
      updateMyLayers();
    }
  }

  /**
   * Runs the base class layer update for this document alone, bypassing the parent forwarding in
   * updateLayers.
   */
  void updateMyLayers() throws CeWeSVGDocumentException {
    super.updateLayers();
  }

  @Override
  public CeWeSVGDocument applyLayout(Layout layout) throws CeWeSVGDocumentException {
    return applyLayout(layout, false);
  }

  /**
   * Finds the last image layer in the document which supports layouts.
   * 
   * @return
   */
  private CeWeSVGImageLayer findLayerForApplyingLayout() {
    DOMCeWeSVGImageLayer imageLayer = null;
    for (CeWeSVGLayer layerCandidate : getLayers()) {

      if (layerCandidate instanceof DOMCeWeSVGImageLayer) {
        DOMCeWeSVGImageLayer tempImageLayer = (DOMCeWeSVGImageLayer) layerCandidate;
        if (tempImageLayer.supportsLayouts()) {
          imageLayer = tempImageLayer;
        }
      }
    }
    return imageLayer;
  }

  /**
   * Fails when no image layer supports layouts; otherwise the layout is applied to a deep copy,
   * which is returned and marked with the applied layout, leaving this document unchanged. The
   * image is looked up in the copy by content id because imageLayer belongs to this document.
   */
  public CeWeSVGDocument applyLayout(Layout layout, boolean roundPixelValues) throws CeWeSVGDocumentException {
    CeWeSVGImageLayer imageLayer = findLayerForApplyingLayout();
    if (imageLayer == null) { throw new UnsupportedContentOperationException(ContentOperation.APPLY_LAYOUT,
        String.format("Document %s does not support applying a layout", this.getDocumentURI())); }

    DOMCeWeSVGDocument copy = (DOMCeWeSVGDocument) deepCopy();
    SVGImage image = copy.getImageByContentId(imageLayer.getImage().getContentId());

    copy.applyLayout(image, layout, roundPixelValues);
    copy.setAppliedLayout(layout);
    return copy;
  }

  private void applyLayout(SVGImage image, Layout layout, boolean roundPixelValues)
      throws CeWeSVGDocumentException {

    try {
      // setup data
      Document targetDom = getDom();
      DOMCeWeSVGImage domImage = (DOMCeWeSVGImage) image;
      DOMCeWeSVGImageLayer domLayer = domImage.getParent();
      Element layerElement = domLayer.getLayerElement();
      // The first image child; createLayer allows only one per transfer layer.
      Element imageElement = DOMUtil.getChildElements(layerElement, SVGTag.IMAGE).get(0);
      Element layoutGroup = DOMUtil.createElement(targetDom, SVGTag.GROUP);

      correctLayoutareaDimensions(imageElement);

      // Copying the image's transform onto the group makes every created area subject to the same
      // transformation as the image it replaces.
      DOMUtil.setAttributeStringOrIgnore(layoutGroup, SVGAttribute.TRANSFORM,
          DOMUtil.getAttributeString(imageElement, SVGAttribute.TRANSFORM));

      checkLayouImageForUnknownAttributes(imageElement);

      Node parent = domLayer.getLayerElement().getParentNode();

      // insert the layoutGroup before the Layer Element
      parent.insertBefore(layoutGroup, layerElement);

      // use Layer Element to aggregate different elements together
      Element aggregationElement = null;

      // Read after correctLayoutareaDimensions, so areas are placed relative to the clipped image.
      float imageWidth = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.WIDTH);
      float imageHeight = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.HEIGHT);
      float imageX = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.X);
      float imageY = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.Y);

      for (LayoutArea layoutArea : layout.getLayoutAreas()) {
        Element areaElement = null;

        // Get the values of the layout area. They store the position and
        // dimension of the
        // area relative to the image. The following steps calculate the
        // absolute values
        // later on
        float layoutAreaHeight = layoutArea.getSize().getHeight();
        float layoutAreaWidth = layoutArea.getSize().getWidth();
        float layoutAreaX = layoutArea.getCenter().getX();
        float layoutAreaY = layoutArea.getCenter().getY();
        float layoutAreaRotation = layoutArea.getRotation();

        // Layout areas are fractions of the image, given by center and size. Example: image x=100,
        // y=50, 1000x500 with area center (0.5,0.5) and size (0.4,0.2) gives
        // x=(0.5-0.2)*1000+100=400, y=(0.5-0.1)*500+50=250, width 400, height 100, and rotation
        // pivot (600,300).
        float svgAreaX = (layoutAreaX - (layoutAreaWidth / 2)) * imageWidth + imageX;
        float svgAreaY = (layoutAreaY - (layoutAreaHeight / 2)) * imageHeight + imageY;
        float svgAreaWidth = layoutAreaWidth * imageWidth;
        float svgAreaHeight = layoutAreaHeight * imageHeight;
        // The pivot is computed from the unclamped box; clamping below only happens for rotation
        // 0, when no rotation is appended.
        Point areaPosition = new DefaultPoint(svgAreaX + svgAreaWidth / 2, svgAreaY + svgAreaHeight / 2);
        SVGRotation areaRotation = new SVGRotation(layoutAreaRotation, areaPosition);

        float viewportY = getTrimmingOrigin().getY();
        float viewportX = getTrimmingOrigin().getX();
        float pageWidth = getPixelPageSize(false).getWidth();
        float pageHeight = getPixelPageSize(false).getHeight();

        Dimension svgAreaDimension = new DefaultDimension(svgAreaWidth, svgAreaHeight);
        Point svgAreaPoint = new DefaultPoint(svgAreaX, svgAreaY);

        // create specific elements based on the layoutareatype
        if (layoutArea.getType() == LayoutArea.AreaType.IMAGE) {
          // create layer
          aggregationElement = createTransferLayerElement();
          layoutGroup.appendChild(aggregationElement);
          // Every image area shows the same image file as the original layer, carrying over its
          // preserveAspectRatio value when present.
          areaElement = createImageElement(domImage.getImageFile().toURI().toString());
          String aspectRatioValue = DOMUtil.getAttributeString(imageElement,
              SVGAttribute.PRESERVE_ASPECT_RATIO);
          DOMUtil.setAttributeStringOrIgnore(areaElement, SVGAttribute.PRESERVE_ASPECT_RATIO,
              aspectRatioValue);
          aggregationElement.appendChild(areaElement);

          // update layers so adding this aggregationElement is
          // accepted
          this.updateLayers();

          // fixes the layoutareas if they are larger than the actual page
          // and the image prefers no rotation or skew
          if (layoutAreaRotation == 0) {
            if (svgAreaY <= viewportY) {
              svgAreaHeight += svgAreaY;
              svgAreaY = 0;
            }
            if (svgAreaX + svgAreaWidth >= pageWidth - viewportX) {
              svgAreaWidth = svgAreaWidth + (pageWidth - svgAreaX - svgAreaWidth);
            }
            if (svgAreaY + svgAreaHeight >= pageHeight - viewportY) {
              svgAreaHeight = svgAreaHeight + (pageHeight - svgAreaY - svgAreaHeight);
            }
            if (svgAreaX <= viewportX) {
              svgAreaWidth += svgAreaX;
              svgAreaX = 0;
            }
          }

        } else {
          if (layoutArea.getType() == LayoutArea.AreaType.TEXT) {
            // Consecutive text areas share one render group; the comparison ignores case because
            // the type value is written in lower case.
            if (aggregationElement == null
                || !DOMUtil.getAttributeString(aggregationElement, CeWeAttribute.LAYERTYPE)
                    .equalsIgnoreCase(CeWeSVGLayer.Type.RENDER.toString())) {
              aggregationElement = DOMUtil.createElement(targetDom, SVGTag.GROUP);
              DOMUtil.setAttributeString(aggregationElement, CeWeAttribute.LAYERTYPE, CeWeSVGLayer.Type.RENDER.toString()
                  .toLowerCase());
              layoutGroup.appendChild(aggregationElement);
            }
            areaElement = createTextAreaElement(aggregationElement, svgAreaPoint, svgAreaDimension);

            // corrects the size if it is larger than the page size
            // and the texts prefers no rotation or skew

            if (layoutAreaRotation == 0) {
              if (svgAreaY <= viewportY) {
                svgAreaHeight = svgAreaHeight - (viewportY - svgAreaY);
                svgAreaY = viewportY;
              }
              if (svgAreaX + svgAreaWidth >= pageWidth - viewportX) {
                svgAreaWidth = svgAreaWidth - ((svgAreaX + svgAreaWidth) - (pageWidth - viewportX));
              }
              if (svgAreaY + svgAreaHeight >= pageHeight - viewportY) {
                svgAreaHeight = svgAreaHeight - ((svgAreaY + svgAreaHeight) - ((pageHeight - viewportY)));
              }
              if (svgAreaX <= viewportX) {
                svgAreaWidth -= (viewportX - svgAreaX);
                svgAreaX = viewportX;
              }
            }
          } else {
            // Any other area type aborts; the exception propagates, so the partly built copy never
            // reaches the caller.
            throw new CeWeSVGDocumentException("unsupported areatype in layout");
          }
        }

        // x, y, width and height are written from the clamped values; Math.round rounds halves up,
        // e.g. 12.5 becomes 13.
        if (roundPixelValues) {
          // set coordinateas for the specific (layouted)element on the page
          DOMUtil.setAttributeString(areaElement, SVGAttribute.X,
              Integer.toString(Math.round(svgAreaX)));
          DOMUtil.setAttributeString(areaElement, SVGAttribute.Y,
              Integer.toString(Math.round(svgAreaY)));

          DOMUtil.setAttributeString(areaElement, SVGAttribute.WIDTH,
              Integer.toString(Math.round(svgAreaWidth)));
          DOMUtil.setAttributeString(areaElement, SVGAttribute.HEIGHT,
              Integer.toString(Math.round(svgAreaHeight)));
        } else {
          DOMUtil.setAttributeFloat(areaElement, SVGAttribute.X, svgAreaX);
          DOMUtil.setAttributeFloat(areaElement, SVGAttribute.Y, svgAreaY);

          DOMUtil.setAttributeFloat(areaElement, SVGAttribute.WIDTH, svgAreaWidth);
          DOMUtil.setAttributeFloat(areaElement, SVGAttribute.HEIGHT, svgAreaHeight);
        }
        // The rotation is added only for a non-zero angle and turns the area around its unclamped
        // center.
        if (areaRotation.getAngle() != 0) {
          SVGUtil.appendRotation(areaElement, areaRotation);
        }
      }

      // The new group was inserted before the original layer, so removing the latter leaves the
      // new content in its place; updateLayers then rebuilds layers from the changed DOM.
      parent.removeChild(layerElement);
      updateLayers();
    } catch (LayoutException e) {
      throw new CeWeSVGDocumentException("Error during applying layout", e);
    }
  }

  /**
   * corrects the AtrributeValues of an SVG Element to fit the page size
   * 
   * @param imageElement
   */
  private void correctLayoutareaDimensions(Element imageElement) {
    float imageX = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.X);
    float imageY = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.Y);

    float imageHeight = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.HEIGHT);
    float imageWidth = DOMUtil.getAttributeFloat(imageElement, SVGAttribute.WIDTH);

    float viewportY = getTrimmingOrigin().getY();
    float viewportX = getTrimmingOrigin().getX();
    float pageWidth = getPixelPageSize(true).getWidth();
    float pageHeight = getPixelPageSize(true).getHeight();

    if (imageX < viewportX) {
      imageWidth -= (viewportX - imageX);
      imageX = viewportX;
    }
    if (imageX + imageWidth > pageWidth + viewportX) {
      imageWidth -= (imageX + imageWidth) - (pageWidth + viewportX);
    }

    if (imageY < viewportY) {
      imageHeight -= (viewportY - imageY);
      imageY = viewportY;
    }

    if (imageY + imageHeight > pageHeight + viewportY) {
      imageHeight = imageHeight - ((imageY + imageHeight) - (pageHeight + viewportY));
    }

    DOMUtil.setAttributeFloat(imageElement, SVGAttribute.X, imageX);
    DOMUtil.setAttributeFloat(imageElement, SVGAttribute.Y, imageY);
    DOMUtil.setAttributeFloat(imageElement, SVGAttribute.WIDTH, imageWidth);
    DOMUtil.setAttributeFloat(imageElement, SVGAttribute.HEIGHT, imageHeight);
  }

  private void checkLayouImageForUnknownAttributes(Element imageElement) throws CeWeSVGDocumentException {
    // Only listed attributes may be present, matched case-insensitively by local name: from the
    // first namespace checked, layout support, content id, content rotation, image type and
    // initial-reference; without namespace, x, y, width, height, transform and
    // preserveAspectRatio; from the XLink namespace, href, actuate, type and show; plus namespace
    // declarations. Any other attribute throws, because the new area elements would not carry it
    // over.
    List<Node> attrs = DOMUtil.getAttributesAsList(imageElement);

    for (Node node : attrs) {
      String name = node.getLocalName();
      if ("http://www.torviria.de/xsvg/1.0".equals(node.getNamespaceURI())
          && (name.equalsIgnoreCase(CeWeAttribute.LAYOUT_SUPPORT.toString())
              || name.equalsIgnoreCase(CeWeAttribute.CONTENT_ID.toString())
              || name.equalsIgnoreCase(CeWeAttribute.ROTATION_OF_CONTENT.toString())
              || name.equalsIgnoreCase(CeWeAttribute.IMAGE_TYPE.toString()) || name
              .equalsIgnoreCase(CeWeAttribute.HAS_INITIAL_REFERENCE.toString()))) continue;

      if (node.getNamespaceURI() == null
          && (name.equalsIgnoreCase(SVGAttribute.HEIGHT.toString())
              || name.equalsIgnoreCase(SVGAttribute.WIDTH.toString())
              || name.equalsIgnoreCase(SVGAttribute.X.toString())
              || name.equalsIgnoreCase(SVGAttribute.Y.toString())
              || name.equalsIgnoreCase(SVGAttribute.TRANSFORM.toString()) || name
              .equalsIgnoreCase(SVGAttribute.PRESERVE_ASPECT_RATIO.toString()))) continue;

      if ("http://www.w3.org/1999/xlink".equals(node.getNamespaceURI())
          && (name.equalsIgnoreCase(XLinkAttribute.HREF.toString())
              || name.equalsIgnoreCase(XLinkAttribute.ACTUATE.toString())
              || name.equalsIgnoreCase(XLinkAttribute.TYPE.toString()) || name
              .equalsIgnoreCase(XLinkAttribute.SHOW.toString()))) continue;

      if ("http://www.w3.org/2000/xmlns/".equals(node.getNamespaceURI())) continue;

      throw new CeWeSVGDocumentException(String.format(
          "the attribute %s = \"%s\"is not support for applying a layout", node.getNodeName(),
          node.getNodeValue()));
    }
  }

  /**
   * New image element linking href, with a fresh content id built from a fixed prefix so it cannot
   * clash with existing ids.
   */
  private Element createImageElement(String href) {
    Element rv = DOMUtil.createElement(getDom(), SVGTag.IMAGE);
    DOMUtil.setAttributeString(rv, XLinkAttribute.HREF, href);
    // get a unique contentid
    String contentId = getNewContentIDWithPrefix("byXSVGGeneratedImage");
    DOMUtil.setAttributeString(rv, CeWeAttribute.CONTENT_ID, contentId);
    return rv;
  }

  /**
   * The type value is written in lower case, matching the render groups created in applyLayout.
   */
  private Element createTransferLayerElement() {
    Element transferLayer = DOMUtil.createElement(getDom(), SVGTag.GROUP);
    DOMUtil.setAttributeString(transferLayer, CeWeAttribute.LAYERTYPE, CeWeSVGLayer.Type.TRANSFER.toString().toLowerCase());
    return transferLayer;

  }

  /**
   * Creates a textarea element below aggregationelement.
   * 
   * @param aggregationElement
   * @param center
   *          the center of the textarea in document coordinates
   * @param textDimension
   *          the dimension of the textarea in document scale
   * @return the newly created textarea element
   * @throws UnsupportedContentOperationException
   */
  private Element createTextAreaElement(Element aggregationElement, Point center, Dimension textDimension)
      throws UnsupportedContentOperationException {

    Document document = getDom();

    if (aggregationElement == null) throw new IllegalStateException(
        "Could not find an appropriate layer element for new text");

    String contentID = getNewContentIDWithPrefix("byXSVGGeneratedTextArea");
    Element textElement = DOMUtil.createElement(document, CeWeTag.TEXTAREA);
    DOMUtil.setAttributeString(textElement, CeWeAttribute.CONTENT_ID, contentID);

    SVGUtil.setPoint(textElement, center);
    SVGUtil.setDimension(textElement, textDimension);

    // the centerPoint of the textBlock has to be rotated to undo the viewport-rotation
    Dimension pageDimension = getPixelPageSize(false);
    // The counter-rotation turns around the page center; e.g. a viewport rotation of 90 on an
    // 800x600 page gives an angle of -90 around (400,300).
    Point centerPoint = new DefaultPoint(pageDimension.getWidth() / 2,
        pageDimension.getHeight() / 2);
    String rotation = SVGUtil.getRotationString(-getViewportRotation().getAngle(), centerPoint);
    DOMUtil.setAttributeString(textElement, SVGAttribute.TRANSFORM, rotation);

    // Marked as not locked, so the new text area is editable.
    DOMUtil.setAttributeString(textElement, CeWeAttribute.LOCKED, "false");

    aggregationElement.appendChild(textElement);

    try {
      updateLayers();

    } catch (CeWeSVGDocumentException e) {
      throw new IllegalStateException("Could not update layers after creating new text", e);
    }

    return textElement;
  }

  @Override
  public Color getCustomFill() {
    List<Element> customFillElements = DOMUtil.getElementsByAttribute(this.getDom().getDocumentElement(),
        CeWeAttribute.CUSTOM_FILL);
    for (Element el : customFillElements) {
      if (DOMUtil.hasAttribute(el, SVGAttribute.FILL)) {
        String hexColor = DOMUtil.getAttributeString(el, SVGAttribute.FILL);
        try {
          return Fill.colorFromString(hexColor);
        } catch (NumberFormatException e) {
          continue;
        }
      }
    }
    return null;
  }

  @Override
  public List<SVGClickArea> getClickAreas() {
    return new ArrayList<SVGClickArea>(clickAreas.values());
  }

  @Override
  public SVGClickArea getClickAreaByContentId(String contentId) {
    return clickAreas.get(contentId);
  }

  @Override
  public boolean hasLayoutSupport() {
    return this.findLayerForApplyingLayout() != null;
  }

  boolean hasImageOverlay() {
    // The overlay needs a non-blank attribute value, not just its presence.
    return DOMUtil.hasAttribute(templateTag, CeWeAttribute.IMAGE_OVERLAY)
        && UtilText.isNotBlank(DOMUtil.getAttributeString(templateTag, CeWeAttribute.IMAGE_OVERLAY));
  }

  /**
   * Appends a group with a use element referencing the overlay as last child of the root, so it is
   * painted over all other content; each call adds another overlay.
   */
  public void applyImageOverlay() {
    if (!hasImageOverlay()) return;

    Document dom = getDom();

    Element useElement = DOMUtil.createElement(dom, SVGTag.USE);
    Element imgOverlayGroup = DOMUtil.createElement(dom, SVGTag.GROUP);

    DOMUtil.setAttributeString(useElement, XLinkAttribute.HREF,
        DOMUtil.getAttributeString(templateTag, CeWeAttribute.IMAGE_OVERLAY));

    Element rootElement = dom.getDocumentElement();
    rootElement.appendChild(imgOverlayGroup);
    imgOverlayGroup.appendChild(useElement);
  }

  @Override
  protected void removeDisplayNoneFromLayers() {
    List<DOMCeWeSVGLayer> layers = getLayers();
    for (DOMCeWeSVGLayer layer : layers) {
      removeDisplayNone(layer.getLayerElement());
    }
  }

  private static void removeDisplayNone(Element layerElement) {
    if (DOMUtil.hasAttribute(layerElement, SVGAttribute.STYLE)) {
      String styleString = DOMUtil.getAttributeString(layerElement, SVGAttribute.STYLE);
      // Removes the declaration wherever it appears, e.g. "fill:red;display : none;opacity:1"
      // becomes "fill:red;opacity:1".
      styleString = styleString.replaceAll("display\\s*:\\s*none\\s*;?", "");
      DOMUtil.setAttributeString(layerElement, SVGAttribute.STYLE, styleString);
    }
    Node parentNode = layerElement.getParentNode();
    // Recursion stops at the document node, after the root element has been processed.
    if (parentNode == null || parentNode.getNodeType() != Node.ELEMENT_NODE) return;
    removeDisplayNone((Element) parentNode);
  }
  
  @Override
  protected void removeLayersBut(DOMCeWeSVGLayer layer) {
    // The base class drops the other layers first; the remaining layer's element is then passed to
    // stripDocument.
    super.removeLayersBut(layer);
    SVGUtil.stripDocument(layer.getLayerElement());
  }

  @Override
  public int getNumberOfVideos() {
    return this.getVideos().size();
  }

  @Override
  public List<Video> getVideos() {
    return new ArrayList<Video>(videos.values());
  }

  @Override
  public Video getVideoByClickId(String clickId) {
    return videos.get(clickId);
  }

  @Override
  protected void setDesignElementIdToDocument(Long designID) {
    if (designID != null) {
      List<Element> designElementIdTags = DOMUtil.getChildElements(templateTag, CeWeTag.DESIGN_ELEMENT_ID);

      if (designElementIdTags.size() > 1) { return; }
      Element designElementIdTag = null;
      if (designElementIdTags.isEmpty()) {
        designElementIdTag = DOMUtil.createElement(templateTag.getOwnerDocument(),
            CeWeTag.DESIGN_ELEMENT_ID);
        templateTag.appendChild(designElementIdTag);
      } else {
        designElementIdTag = designElementIdTags.get(0);
      }
      designElementIdTag.setTextContent(designID.toString());
    }
  }
}
