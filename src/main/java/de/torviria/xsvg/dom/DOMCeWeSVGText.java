/*
 * Wraps one SVG text element of a DOM layer as an editable text content object. For plain text and
 * tspan anchors, the bounding box is measured from font metrics and the text anchor. For a
 * textarea anchor, the visible text is a sibling group holding one text element per line. That
 * group is rebuilt from the anchor's content whenever text, style, size or clipping changes. The
 * anchor element keeps the text, style, position, size and content-rotation attributes. The linked
 * group copies the anchor's transform plus a translate to the local center. Move, resize and
 * delete are allowed by an operation set filled once in the constructor from the lock state.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.CeWeSVGDocument;
import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.ContentOperation;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.UnsupportedContentOperationException;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.common.AbstractCeWeSVGText;
import de.torviria.xsvg.common.AbstractSVGRectangle;
import de.torviria.xsvg.common.DefaultCeWeSVGLayer;
import de.torviria.xsvg.font.Overflow;
import de.torviria.xsvg.font.TextStyle;
import de.torviria.xsvg.font.WordWrap;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.geometry.SVGRotation;
import de.torviria.xsvg.xml.CeWeAttribute;
import de.torviria.xsvg.xml.CeWeTag;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;
import de.torviria.xsvg.xml.SVGTag;
import de.torviria.xsvg.xml.SVGUtil;
import de.brilaro.wdg.WDGFactoryFactory;
import de.brilaro.wdg.WDPaint;
import de.brilaro.wdg.fontmanager.FontManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DOMCeWeSVGText extends AbstractCeWeSVGText<DOMCeWeSVGDocument> implements SVGText {
	/**
	 * Accepts text, tspan and textarea elements, matched by tag name only.
	 */
	static boolean acceptTextElement(Element child) {
		return DOMUtil.hasTagName(child, SVGTag.TEXT) || DOMUtil.hasTagName(child, SVGTag.TSPAN)
				|| DOMUtil.hasTagName(child, CeWeTag.TEXTAREA);
	}

	/**
	 * Value written to xml:space on a textarea anchor so whitespace between the generated line
	 * elements is kept.
	 */
	private static final String XML_SPACE_PRESERVE = "preserve";

	private static final String XML_SPACE = "xml:space";

	/**
	 * Group of generated line text elements, either found next to the anchor or created;
	 * readTextElements only assigns it for textarea anchors, so delete checks it for null.
	 */
	private Element linkedTextGroup;

	/**
	 * Set when setTextForArea rewrites the lines or a text-only document is prepared;
	 * synchronizeTextStyle acts when this or the style's modified flag is set, then clears both.
	 */
	private boolean isDirty = false;

	/**
	 * Listeners told about a finished move; see move for how their return values are chained.
	 */
	private List<DOMTextMoveListener> textMoveListeners = new ArrayList<DOMTextMoveListener>(1);

	private final Element anchorTextElement;

	/**
	 * Operations this text allows; it is filled only in the constructor and stays empty for locked
	 * texts.
	 */
	private EnumSet<ContentOperation> operation;

	/**
	 * Order matters: the style must be read before readTextElements, because splitting textarea
	 * lines uses the word-wrap setting and font metrics, and line positions can only be updated
	 * once the lines exist.
	 */
	DOMCeWeSVGText(final DOMCeWeSVGLayer parent, final Element ancerTextElement) throws CeWeSVGDocumentException {
		super((DefaultCeWeSVGLayer) parent, DOMUtil.getAttributeString(ancerTextElement, CeWeAttribute.CONTENT_ID),
				calculateLocalBoundingBox(ancerTextElement, parent.getParent().getSVGResolution()),
				parent.getParent().getSVGResolution(), DOMUtil.hasTagName(ancerTextElement, CeWeTag.TEXTAREA),
				new DOMTransformListParserFactory(ancerTextElement));
		this.anchorTextElement = ancerTextElement;

		// Counts as default text only when the IS_DEFAULT attribute is absent or not "false" and
		// the anchor has no initial-text child.
		setIsDefaultText(hasDefaultText() && !hasInitialText());

		this.operation = EnumSet.noneOf(ContentOperation.class);

		readTextStyle();
		readTextElements();
		if (this.isTextArea()) {
			updateAreaTextPositions();
		}
		// A locked text gets no operations, so move, setSize and delete all throw; RESIZE is
		// granted only to textareas.
		if (!calculateIsLocked()) {
			if (this.isTextArea()) {
				this.operation.add(ContentOperation.RESIZE);
			}
			this.operation.add(ContentOperation.MOVE);
			this.operation.add(ContentOperation.DELETE);
		}

	}

	/**
	 * True only when the anchor is a direct child of the layer element and exactly one element
	 * child lacks the synthetic content id; generated line groups carry that id and are not
	 * counted. The loop stops as soon as a second such element is found.
	 */
	protected boolean hasLayerThisTextOnly(final DOMCeWeSVGLayer layer) {
		final Node parent = this.anchorTextElement.getParentNode();
		final Element element = layer.getLayerElement();
		if (parent == element) {
			final NodeList children = parent.getChildNodes();
			int elemCount = 0;
			for (int i = 0; i < children.getLength() && elemCount <= 1; i++) {
				final Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE
						&& !DOMUtil.hasAttribute((Element) child, CeWeAttribute.SYNTHETIC_CONTENT_ID)) {
					elemCount++;
				}
			}
			return elemCount == 1;
		}
		return false;
	}

	/**
	 * An explicit LOCKED attribute wins and is parsed with Boolean.valueOf, so any value other
	 * than "true" (ignoring case) means unlocked; without it, the lock state of the layer's parent
	 * is used.
	 */
	private boolean calculateIsLocked() {
		if (DOMUtil.hasAttribute(this.anchorTextElement, CeWeAttribute.LOCKED)) {
			return Boolean.valueOf(DOMUtil.getAttributeString(this.anchorTextElement, CeWeAttribute.LOCKED));
		} else {
			return this.getParent().getParent().isLocked();
		}
	}

	/**
	 * A textarea box comes straight from x, y, width and height. For other text, the reference
	 * point is the baseline at the anchor position, so the box top is y minus ascent and the left
	 * edge depends on text-anchor. Example: MIDDLE, width 100, ascent 12, point (50,40) becomes
	 * upper-left (0,28).
	 */
	private static DefaultRectangle calculateLocalBoundingBox(final Element element, final float svgResolution) {
		if (DOMUtil.hasTagName(element, CeWeTag.TEXTAREA)) { // if use textarea,
												// align means
												// nothing
			return new DefaultRectangle(SVGUtil.readPoint(element), SVGUtil.readDimension(element));
		}
		// Find the enclosing element carrying the position (since we may not have explicit values for
		// x and y in a <tspan> element)
		Element currentElem = element;
		// A tspan without its own x takes its position from the nearest ancestor that is not a
		// tspan or that has x; each parent is cast to Element.
		while (DOMUtil.hasTagName(currentElem, SVGTag.TSPAN) && !DOMUtil.hasAttribute(currentElem, SVGAttribute.X)) {
			currentElem = (Element) currentElem.getParentNode();
		}

		final DefaultPoint defaultPoint = SVGUtil.readPoint(currentElem);

		final TextStyle textStyle = new TextStyle(svgResolution);

		textStyle.setAttributes(DOMUtil.getAttributeString(currentElem, SVGAttribute.STYLE));
		// The ancestor's style is applied first, so the element's own style overrides it.
		textStyle.setAttributes(DOMUtil.getAttributeString(element, SVGAttribute.STYLE));

		final WDPaint paint = getFontMetrics(textStyle);
		double stringHeight = paint.descent() + paint.ascent();
		final double baselineY = paint.ascent();
		// getTextContent includes nested tspans; leading and trailing whitespace is trimmed before
		// measuring.
		double stringWidth = calculateTextWidth(paint, element.getTextContent().trim());
		final DefaultDimension dimension = new DefaultDimension((float) stringWidth, (float) stringHeight);

		switch (textStyle.getTextAnchor()) {

			case START: // textAnchor=START: reference point is always on left
				defaultPoint.translate(0.0, -baselineY);
				break;
			case MIDDLE:
				defaultPoint.translate(stringWidth * -0.5, -baselineY);
				break;
			case END:
				defaultPoint.translate(-stringWidth, -baselineY);
				break;
		}

		return new DefaultRectangle(defaultPoint, dimension);
	}

	private static double calculateTextWidth(final WDPaint paint, final String text) {
		return paint.measureText(text);
	}

	/**
	 * Builds a paint for the style's font family and face, with the size rounded to whole pixels
	 * (12.6px is measured as 13).
	 */
	private static WDPaint getFontMetrics(final TextStyle style) {
		final WDPaint paint = WDGFactoryFactory.createPaint();
		// determine style of font to be applied: 0 normal, 1 bold, 2 italic, 3 bold italic
		boolean isItatlic = style.isItalic();
		boolean isBold = style.isBold();
		// Maps the face to 0 normal, 1 bold, 2 italic, 3 bold italic; for example italic without
		// bold gives 2.
		int type = (isItatlic && isBold ? 3 : (!isItatlic && !isBold ? 0 : (isItatlic && !isBold ? 2 : 1)));
		paint.setTypeface(FontManager.getInstance().findFontByFamilyName(style.getFontFamily().getValueString())
				.findFontByType(type).typeface);
		paint.setTextSize(Math.round(style.getFontSize().getPxSize()));
		return paint;
	}

	@Override
	protected int getLineCount() {
		return getTextLines().size();
	}

	/**
	 * Returns the trimmed text, unless trimming leaves nothing; then whitespace-only text is
	 * returned as is, so "  " stays "  ". Missing content gives "".
	 */
	private String getSVGTextFromElement(final Element element) {
		final String text = DOMUtil.getTextOnlyContent(element);
		if (text == null) { // return empty String of element has no content
			return "";
		}

		String trimed = text.trim();
		return (trimed.length() == 0 ? text : trimed);
	}

	/**
	 * Plain text and textareas with initial text read the first initial-text child if there is
	 * one, otherwise the anchor itself.
	 */
	@Override
	public String getText() {
		if (!this.isTextArea() || this.hasInitialText()) {
			return getSVGTextFromElement(getContentNode(this.anchorTextElement));
		} else { // textarea without initial text
			// With wrapping, the anchor keeps the full unwrapped text, so it is returned instead
			// of joining width-wrapped lines, which would add extra breaks.
			if (getStyle().getWordWrap() == WordWrap.WRAP) {
				final String text = DOMUtil.getTextOnlyContent(this.anchorTextElement);
				return text == null ? "" : text;
			} else {
				// Without wrapping, each line element is one source line, so joining them with
				// "\n" rebuilds the text.
				final StringBuilder str = new StringBuilder();
				boolean first = true;
				for (final Element lineElement : getTextLines()) {
					if (!first) {
						str.append("\n");
					} else {
						first = false;
					}
					str.append(getSVGTextFromElement(lineElement));
				}
				return str.toString();
			}
		}
	}

	/**
	 * Returns every text descendant of the linked group in document order, as a new list on each
	 * call; its indices match those used by setTextLineLocation and getLineCount.
	 */
	protected List<Element> getTextLines() {
		return new de.torviria.xsvg.xml.NodeList<Element>(
				DOMUtil.getElementsByTagName(this.linkedTextGroup, SVGTag.TEXT), Element.class);
	}

	/**
	 * Only textareas get a linked group. An element sibling whose synthetic content id equals this
	 * content id is reused, and its rotation is read from its last rotate. Otherwise a new group
	 * is built and filled with lines.
	 */
	private boolean readTextElements() {
		if (!DOMUtil.hasTagName(this.anchorTextElement, CeWeTag.TEXTAREA)) {
			return false;
		}

		// existence of already a linkedTextGroup ensured texts have already
		// been read.
		Node currentNode = this.anchorTextElement.getNextSibling();
		// Skips whitespace and other non-element nodes so that only the next element sibling is
		// examined.
		while (currentNode != null && !(currentNode instanceof Element)) {
			currentNode = currentNode.getNextSibling();
		}

		if (currentNode instanceof Element) {
			final Element elem = (Element) currentNode;
			// The second test accepts an element of any tag whose synthetic content id matches,
			// not only a group.
			if ((DOMUtil.hasTagName(elem, SVGTag.GROUP) && DOMUtil.hasAttribute(elem, CeWeAttribute.SYNTHETIC_CONTENT_ID) && DOMUtil
					.getAttributeString(elem, CeWeAttribute.SYNTHETIC_CONTENT_ID).equals(this.getContentId()))
					|| (elem.hasAttribute(CeWeAttribute.SYNTHETIC_CONTENT_ID.toString()) && elem.getAttribute(
							CeWeAttribute.SYNTHETIC_CONTENT_ID.toString()).equals(this.getContentId()))) {
				this.linkedTextGroup = elem;
				readContentRotation(SVGUtil.readLastRotation(this.linkedTextGroup));
				return true;
			}
		}

		this.linkedTextGroup = DOMUtil.createElement(this.anchorTextElement.getOwnerDocument(),
				SVGTag.GROUP);
		// A new group starts from the viewport's default rotation for its content.
		setRotationOfContent(this.getParent().getParent().getViewport().getDefaultViewportRotation());
		DOMUtil.insertAfter(this.linkedTextGroup, this.anchorTextElement);
		moveLinkedTextGroupToCorrectPosition();
		// Tagging the group with the content id lets a later read find it again and keeps it out
		// of hasLayerThisTextOnly's count.
		DOMUtil.setAttributeString(this.linkedTextGroup, CeWeAttribute.SYNTHETIC_CONTENT_ID,
				this.getContentId());

		setTextForArea(getSVGTextFromElement(getContentNode(this.anchorTextElement)));
		// since it may happen that between text elements there will appear
		// linebreaks and spaces we declare usage of whitespaces in parent
		// elements as preserverd
		if (!this.anchorTextElement.hasAttribute(XML_SPACE)
				|| this.anchorTextElement.getAttribute(XML_SPACE).equals(XML_SPACE_PRESERVE) == false) {
			this.anchorTextElement.setAttribute(XML_SPACE, XML_SPACE_PRESERVE);
		}
		return true;
	}

	/**
	 * The group's transform is reset to the anchor's transform, or to empty, before the translate
	 * is appended. This way each call starts from the anchor instead of stacking onto the previous
	 * result.
	 */
	private void moveLinkedTextGroupToCorrectPosition() {
		if (DOMUtil.hasAttribute(this.anchorTextElement, SVGAttribute.TRANSFORM)) {
			final String mat = DOMUtil.getAttributeString(this.anchorTextElement, SVGAttribute.TRANSFORM);
			DOMUtil.setAttributeString(this.linkedTextGroup, SVGAttribute.TRANSFORM, mat);
		} else {
			DOMUtil.setAttributeString(this.linkedTextGroup, SVGAttribute.TRANSFORM, "");
		}
		// The group origin sits at the local center, which is why the clip rectangle and line
		// positions are relative to the center.
		SVGUtil.appendTranslate(this.linkedTextGroup, this.getLocalCenter());

	}

	/**
	 * A parent text element's style is applied first, and the anchor's own style overrides it.
	 */
	protected void readTextStyle() throws CeWeSVGDocumentException {
		final Node parentNode = this.anchorTextElement.getParentNode();
		if (parentNode instanceof Element) {
			final Element parent = (Element) parentNode;
			if (parent.getNodeName().equals(SVGTag.TEXT.toString())) {
				if (DOMUtil.hasAttribute(parent, SVGAttribute.STYLE)) {
					this.getStyle().setAttributes(DOMUtil.getAttributeString(parent, SVGAttribute.STYLE));
				}
			}
		}

		if (DOMUtil.hasAttribute(this.anchorTextElement, SVGAttribute.STYLE)) {
			this.getStyle().setAttributes(DOMUtil.getAttributeString(this.anchorTextElement, SVGAttribute.STYLE));
			// style parsed correctly; we consider it as unchanged
			this.getStyle().setModified(false);
			if (this.getStyle().getFontSize() == null) {
				throw new CeWeSVGDocumentException("no font size given for text " + this.getContentId());
			}
		}

	}

	/**
	 * Writes the full text to the anchor, marks the text dirty, and empties the group, which also
	 * drops any earlier clip path. It then adds clipping and one text element per line, with
	 * spaces made non-breaking.
	 */
	@Override
	protected void setTextForArea(final String text) {
		setTextToElement(this.anchorTextElement, text);
		this.isDirty = true;
		while (this.linkedTextGroup.hasChildNodes()) {
			this.linkedTextGroup.removeChild(this.linkedTextGroup.getFirstChild());
		}

		// Clipping is handled before the lines are added, so a new clip path becomes the group's
		// first child.
		handleClipping();

		final String[] lines = splitTextIntoLines(text);
		final Document document = this.linkedTextGroup.getOwnerDocument();
		for (final String line : lines) {
			final Element tspanNode = DOMUtil.createElement(document, SVGTag.TEXT);
			this.linkedTextGroup.appendChild(tspanNode);
			setTextToElement(tspanNode, AbstractCeWeSVGText.useNonbreakableSpaces(line));
		}
	}

	private void handleClipping() {
		// Overflow HIDDEN adds a clip path; any other overflow removes a clip-path reference left
		// on the group.
		if (getStyle().getOverflow() == Overflow.HIDDEN) { // clip text
			createClipping();
		} else { // remove possible clipping
			if (DOMUtil.hasAttribute(this.linkedTextGroup, SVGAttribute.CLIP_PATH)) {
				DOMUtil.removeAttribute(this.linkedTextGroup, SVGAttribute.CLIP_PATH);
			}
		}
	}

	/**
	 * The clip rectangle is centered on the group origin. Example: a local size of 200x100 gives a
	 * rectangle at (-100,-50) sized 200x100; the size is rotated a quarter turn first when the
	 * dimensions are swapped.
	 */
	private void createClipping() {
		final Document doc = this.linkedTextGroup.getOwnerDocument();

		final Element clipPath = DOMUtil.createElement(doc, SVGTag.CLIP_PATH);
		DOMUtil.setAttributeString(clipPath, SVGAttribute.ID, getClipPathId());
		this.linkedTextGroup.appendChild(clipPath);

		final Element clipRectangle = DOMUtil.createElement(doc, SVGTag.RECTANGLE);

		DefaultDimension size = this.getLocalSize();
		DefaultPoint location = new DefaultPoint(0, 0);
		if (this.hasDimonsionSwappedContent()) {
			size = new DefaultDimension(size).rotate(ViewportRotation.CLOCKWISE);
		}
		location.translate(-size.getWidth() / 2.0f, -size.getHeight() / 2.0f);
		SVGUtil.setPoint(clipRectangle, location);
		SVGUtil.setDimension(clipRectangle, size);
		clipPath.appendChild(clipRectangle);

		DOMUtil.setAttributeString(this.linkedTextGroup, SVGAttribute.CLIP_PATH, "url(#" + getClipPathId() + ")");
	}

	/**
	 * The id is derived from the content id, so texts with distinct content ids get distinct clip
	 * paths.
	 */
	private String getClipPathId() {
		return "clipPathIPS_" + this.getContentId();
	}

	private String[] splitTextIntoLines(final String text) {
		// The -1 limit keeps trailing empty strings, so "a\n" gives ["a",""] and the final blank
		// line survives.
		final String[] lines = text.split("\\n", -1);
		if (this.getStyle().getWordWrap() == WordWrap.NOWRAP) {
			return lines;
		} else {
			final List<String> resultLines = new ArrayList<String>(lines.length);
			final TextStyle style = this.getStyle();
			final WDPaint paint = getFontMetrics(style);
			// With swapped dimensions, the lines run along the box height, so that becomes the
			// wrapping width.
			float textWidth = this.hasDimonsionSwappedContent() ? this.getLocalSize().getHeight() : this
					.getLocalSize().getWidth();
			for (final String line : lines) {
				resultLines.addAll(wrapLine(paint, line, textWidth));
			}
			// Wraps each source line by width; toArray reuses the split array only when it is
			// large enough.
			return resultLines.toArray(lines);
		}

	}

	/**
	 * Greedy wrap: a line that fits is kept whole. Otherwise tokens are appended while the summed
	 * token widths stay below the bounds. The token that overflows starts the next line, and a
	 * token wider than the bounds gets a line of its own and is never split.
	 */
	private List<String> wrapLine(final WDPaint paint, final String line, final float boundsWidth) {
		final List<String> lines = new ArrayList<String>();
		// An empty line measures zero, so it is kept as a blank line whenever the bounds are
		// positive.
		if (calculateTextWidth(paint, line) < boundsWidth) {
			// line fits into bounds
			lines.add(line);
		} else {
			// Space and non-breaking space are returned as tokens of their own, so each one adds
			// its own width and is kept in the line text.
			final StringTokenizer wordEnumerator = new StringTokenizer(line, " \u00A0", true);
			String word = null;
			if (wordEnumerator.hasMoreTokens()) {
				word = wordEnumerator.nextToken();
			}
			while (word != null) {
				final StringBuilder lineBuffer = new StringBuilder(word);
				boolean isFull = false;
				double potentialLineWidth = calculateTextWidth(paint, word);
				if (wordEnumerator.hasMoreTokens()) {
					word = wordEnumerator.nextToken();
				} else {
					word = null;
					isFull = true;
				}

				// Example with bounds 100 and tokens "aaa"(40) " "(5) "bbb"(40) " "(5) "ccc"(40):
				// 40, 45, 85 and 90 fit, 130 does not, so the first line is "aaa bbb " and "ccc"
				// starts the next line.
				while (!isFull && potentialLineWidth < boundsWidth && word != null) {
					potentialLineWidth += calculateTextWidth(paint, word);
					if (potentialLineWidth < boundsWidth) {
						lineBuffer.append(word);
						if (wordEnumerator.hasMoreTokens()) {
							word = wordEnumerator.nextToken();
						} else {
							word = null;
							isFull = true;
						}
					} else {
						isFull = true;
					}
				}
				String nextLine = lineBuffer.toString();
				// remove spaces before and/or behind
				if (nextLine.endsWith(" ") || nextLine.endsWith("\u00A0")) {
					nextLine = nextLine.substring(0, nextLine.length() - 1);
				}
				if (nextLine.startsWith(" ") || nextLine.startsWith("\u00A0")) {
					nextLine = nextLine.substring(1);
				}
				if (nextLine.length() > 0) {
					lines.add(nextLine);
				}
			}
		}
		return lines;
	}

	@Override
	protected void setTextToElement(final String text) {
		setTextToElement(this.anchorTextElement, text);
	}

	/**
	 * Replaces the content of the element by the text without trailing non breakable spaces
	 * @param element
	 * @param text
	 */
	protected void setTextToElement(final Element element, final String text) {
		if (hasInitialText()) {
			final Element contentNode = getContentNode(element);
			if (contentNode != element && contentNode.getTextContent().equals(text)) {
				return;
			}
		}
		while (element.hasChildNodes()) {
			element.removeChild(element.getFirstChild());
		}
		// Trailing non-breaking spaces are removed, so "Hi" followed by two of them is stored as
		// "Hi".
		final String newText = text.replaceAll("\u00A0*$", "");
		element.appendChild(element.getOwnerDocument().createTextNode(newText));

	}

	@Override
	protected void setText(final String text, final boolean isDefault) {
		// For textareas, the content rotation is reset to the rotation for new content before the
		// text is split into lines.
		this.setIsDefaultText(isDefault);
		if (this.isTextArea()) {
			setRotationOfContent(getRotationForNewContent());
		}
		setTextToElement(this.anchorTextElement, text);
		if (this.isTextArea()) {
			setTextForArea(text);
		} else {
			this.recalculateTextBox();
		}

	}

	/**
	 * The style attribute is written first so that the measurement reads the current style. The
	 * box is then recomputed from the element, and the transforms are parsed again over the new
	 * box.
	 */
	private void recalculateTextBox() {
		synchronizeTextStyle();
		final DefaultRectangle bounds = calculateLocalBoundingBox(this.anchorTextElement, this.getParent()
				.getParent().getSVGResolution());
		initialDimensions(bounds.getUpperLeftPoint(), bounds.getDimension());
		recalculateTransformations();
	}

	/**
	 * The angle is reset to zero and rebuilt by parsing the anchor's transform attribute again; a
	 * parse failure here is turned into an IllegalStateException, because the same attribute
	 * parsed during construction.
	 */
	private void recalculateTransformations() {
		try {
			setAngle(0f);
			setTransformParser(new DOMTransformListParserFactory(this.anchorTextElement)
					.createParser(new AbstractSVGRectangle.TransformHandler()));
			calculateBoundingBox();

		} catch (final CeWeSVGDocumentException e) {
			throw new IllegalStateException("Exception may not be trown if parsing was succesfull before.", e);
		}
	}

	@Override
	public void synchronizeTextStyle() {
		if (this.isDirty || getStyle().isModified()) {
			DOMUtil.setAttributeString(this.anchorTextElement, SVGAttribute.STYLE, getStyle().getStyleString());
			if (this.isTextArea()) {
				// Regenerating the lines reads getText, so the new style's wrap and overflow
				// settings apply to the existing text.
				setTextForArea(getText());
				updateAreaTextPositions();
				for (final Element lineElement : DOMUtil.getChildElements(this.linkedTextGroup, SVGTag.TEXT)) {
					DOMUtil.setAttributeString(lineElement, SVGAttribute.STYLE, getStyle().getStyleString());
				}
			}
			// Both flags are cleared before recalculateTextBox, which calls back into this method;
			// clearing them first ends that recursion after one pass.
			getStyle().setModified(false);
			this.isDirty = false;
			if (!this.isTextArea()) {
				recalculateTextBox();
			}
		}
	}

	@Override
	public void setStyle(final TextStyle style) {
		super.setStyle(style);
		// Plain text is measured again because font changes alter its box; textarea boxes keep
		// their stored size.
		if (!this.isTextArea()) {
			recalculateTextBox();
		}
	}

	@Override
	public void setText(final String text) {
		super.setText(text);
		if (!this.isTextArea()) {
			recalculateTextBox();
		}

	}

	@Override
	protected void setTextAreaRotation(final SVGRotation rotation) {
		// Replaces the group's last rotation with the given one, so that rotations do not pile up.
		SVGUtil.removeLastRotation(this.linkedTextGroup);
		SVGUtil.appendRotation(this.linkedTextGroup, rotation);
	}

	@Override
	protected void setTextLineLocation(final int i, final Point point) {
		// i must be a valid index into getTextLines.
		SVGUtil.setPoint(getTextLines().get(i), point);
	}

	@Override
	public DOMCeWeSVGText clone() throws CloneNotSupportedException {
		// Always throws.
		throw new CloneNotSupportedException("clone() not supported for " + this.getClass().getName());
	}

	@Override
	public Set<ContentOperation> getSupportedOperations() {
		// Read-only view backed by the operation set filled in the constructor.
		return Collections.unmodifiableSet(this.operation);
	}

	@Override
	public CeWeSVGDocument getTextOnlyDocument() {
		// Works on the layer-only document from the parent layer. The matching text in it is found
		// by content id, and that document is stripped to its anchor and group.
		final DOMCeWeSVGDocument layerDocument = (DOMCeWeSVGDocument) this.getParent().getLayerOnlyDocument();
		final DOMCeWeSVGText textToDo = (DOMCeWeSVGText) layerDocument.getTextByContentId(this.getContentId());
		SVGUtil.stripDocument(textToDo.anchorTextElement, textToDo.linkedTextGroup);
		// Marking the copy dirty makes its next style sync rewrite the style attribute and lines.
		textToDo.isDirty = true;
		try {
			layerDocument.updateLayers();
		} catch (final CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		}
		return layerDocument;
	}

	/**
	 * Converts a pixel delta into local coordinates, applies it, checks the real shift of the
	 * bounding-box origin, and corrects it if needed. Listeners are then notified, and the first
	 * one that returns a different text supplies the result.
	 */
	@Override
	public DOMCeWeSVGText move(final float x, final float y) throws UnsupportedContentOperationException {
		if (!getSupportedOperations().contains(ContentOperation.MOVE)) {
			throw new UnsupportedContentOperationException(ContentOperation.MOVE, "SVGText with content_id "
					+ this.getContentId() + " can not be moved!");
		}

		// The origin is taken at scale 1 before any refresh, as the baseline for checkAndCorrect.
		final DefaultPoint oldPosition = this.getBoundingBoxOrigin(1f, true);
		if (this.isTextArea()) {
			recalculateTransformations();
		} else {
			recalculateTextBox();
		}
		final DefaultDimension dimWithoutRotation = this.getPixelDimension(1f);
		final DefaultDimension dim = this.getLocalSize();
		// True when the local size and the unrotated pixel size differ in which side is longer,
		// meaning a quarter-turn lies between them.
		final boolean swapdim = (dim.getWidth() > dim.getHeight()) != (dimWithoutRotation.getWidth() > dimWithoutRotation
				.getHeight());

		/*
		 * ratio is used to transform a pixel transform to a local transform
		 */
		final double ratio = dim.getWidth() / (double) (swapdim ? dimWithoutRotation.getHeight()
				: dimWithoutRotation.getWidth());
		final DefaultPoint singlePixelTransform = new DefaultPoint(x * ratio, y * ratio);

		final ViewportRotation deltaRotation = this.getViewport().getViewportRotation();

		// Content rotation plus viewport rotation, in radians; the next lines rotate the delta
		// into the local axes. At 90 degrees, a scaled delta (20,0) becomes local (0,-20).
		final double pixelToLocalAngle = (this.getRotation() + deltaRotation.getAngle()) / 180d * Math.PI;
		final double sinAngle = Math.sin(pixelToLocalAngle);
		final double cosAngle = Math.cos(pixelToLocalAngle);

		final double localDeltaX = singlePixelTransform.getX() * cosAngle + singlePixelTransform.getY()
				* sinAngle;
		final double localDeltaY = singlePixelTransform.getY() * cosAngle - singlePixelTransform.getX()
				* sinAngle;

		if (this.isTextArea()) {
			DefaultPoint upperLeft = getLocalUpperLeft();
			upperLeft.translate(localDeltaX, localDeltaY);
			initialDimensions(upperLeft, dim);
			SVGUtil.setPoint(this.anchorTextElement, upperLeft);
			recalculateTransformations();

			// If the check changed the point, size, position and transforms are stored again from
			// the corrected point.
			if (checkAndCorrect(oldPosition, x, y, localDeltaX, localDeltaY, upperLeft)) {
				initialDimensions(upperLeft, dim);
				SVGUtil.setPoint(this.anchorTextElement, upperLeft);
				recalculateTransformations();
			}
			adjustLinkedTextGroupPosition();
		} else {
			// Plain text moves its x/y reference point, which is the baseline anchor, not the box
			// corner.
			final DefaultPoint x1y1 = SVGUtil.readPoint(this.anchorTextElement);

			x1y1.translate(localDeltaX, localDeltaY);
			SVGUtil.setPoint(this.anchorTextElement, x1y1);
			recalculateTextBox();
			if (checkAndCorrect(oldPosition, x, y, localDeltaX, localDeltaY, x1y1)) {
				SVGUtil.setPoint(this.anchorTextElement, x1y1);
				recalculateTextBox();
			}
		}
		DOMCeWeSVGText text = this;
		// Iterating a copy lets listeners add or remove themselves during notification. Once a
		// listener returns an object other than this, the later listeners are not called.
		for (final DOMTextMoveListener l : new ArrayList<DOMTextMoveListener>(this.textMoveListeners)) {
			text = text == this ? l.notifyTextMoved(text) : text;
		}

		return text;
	}

	/**
	 * Compares the real origin shift with the requested pixel delta; the tolerance is 5% of the
	 * request, but never less than 0.05. When it corrects x1y1 in place it returns true, and the
	 * caller applies the point again.
	 */
	private boolean checkAndCorrect(final DefaultPoint oldPosition, final float x, final float y,
			final double localDeltaX, final double localDeltaY, final DefaultPoint x1y1) {
		boolean localMovingChecked = false;

		// still x1y1 old position, but now DefaultRectangle locations are
		// recalculated
		final DefaultPoint checkLocationDiff = getBoundingBoxOrigin(1f, true);
		checkLocationDiff.translate(-oldPosition.getX(), -oldPosition.getY());

		final double maxDeltaX = Math.max(Math.abs(x * 0.05d), 0.05d);
		final double maxDeltaY = Math.max(Math.abs(y * 0.05d), 0.05d);

		final boolean xOutOfRange = Math.abs(checkLocationDiff.getX() - x) > maxDeltaX;
		final boolean yOutOfRange = Math.abs(checkLocationDiff.getY() - y) > maxDeltaY;
		if (xOutOfRange || yOutOfRange) { // try to find an reasonable
			// translate
			boolean foundValidSolution = false;
			// With both axes off, four swapped and sign-flipped matches are tried, which fits a
			// quarter-turn mismatch; on a match the applied delta is undone and the swapped one
			// applied.
			if (xOutOfRange && yOutOfRange) {
				if (Math.abs(checkLocationDiff.getY() - x) < maxDeltaX
						&& Math.abs(checkLocationDiff.getX() - y) < maxDeltaY) {
					foundValidSolution = true;
					x1y1.translate(-localDeltaX, -localDeltaY);
					x1y1.translate(localDeltaY, localDeltaX);
				} else if (Math.abs(checkLocationDiff.getY() + x) < maxDeltaX
						&& Math.abs(checkLocationDiff.getX() + y) < maxDeltaY) {
					foundValidSolution = true;
					x1y1.translate(-localDeltaX, -localDeltaY);
					x1y1.translate(-localDeltaY, -localDeltaX);
				} else if (Math.abs(checkLocationDiff.getY() - x) < maxDeltaX
						&& Math.abs(checkLocationDiff.getX() + y) < maxDeltaY) {
					foundValidSolution = true;
					x1y1.translate(-localDeltaX, -localDeltaY);
					x1y1.translate(localDeltaY, -localDeltaX);
				} else if (Math.abs(checkLocationDiff.getY() + x) < maxDeltaX
						&& Math.abs(checkLocationDiff.getX() - y) < maxDeltaY) {
					foundValidSolution = true;
					x1y1.translate(-localDeltaX, -localDeltaY);
					x1y1.translate(-localDeltaY, localDeltaX);
				}
			}
			if (!foundValidSolution) {
				// doesn't work, lets try it the simple way
				x1y1.translate(xOutOfRange ? -localDeltaX : 0, yOutOfRange ? -localDeltaY : 0);
				x1y1.translate(xOutOfRange ? localDeltaX * x / checkLocationDiff.getX() : 0,
						yOutOfRange ? localDeltaY * y / checkLocationDiff.getY() : 0);

			}
			localMovingChecked = true;
		}
		return localMovingChecked;
	}

	private void adjustLinkedTextGroupPosition() {
		this.moveLinkedTextGroupToCorrectPosition();
	}

	@Override
	public void setSize(float width, float height) throws UnsupportedContentOperationException {
		if (!getSupportedOperations().contains(ContentOperation.RESIZE)) {
			throw new UnsupportedContentOperationException(ContentOperation.RESIZE, "SVGText with content_id "
					+ this.getContentId() + " can not be resized!");
		}
		if (width > 0 && height > 0) {

			DefaultDimension oldDimension = this.getLocalSize();
			// Factor from scaled to local units. Example: local width 400 and scaled width 200
			// give 2, so a requested width of 50 becomes 100.
			final double factor = oldDimension.getWidth() / this.getScaledSize().getWidth();
			final DefaultDimension newDimension = new DefaultDimension((float) (width * factor),
					(float) (height * factor));

			// The nearest quarter turn between the display and the local axes; rotating
			// newDimension by it expresses the requested width and height in local axes.
			final ViewportRotation deltaRotation = ViewportRotation.getNearestViewportRotationFromAngle(-this
					.getRotation()
					- this.getParent().getParent().getViewportRotation().getAngle());

			newDimension.rotate(deltaRotation);

			SVGUtil.setDimension(this.anchorTextElement, newDimension);

			// The upper-left is shifted so the fixed corner for this rotation stays in place while
			// the box grows or shrinks.
			final DefaultPoint newUpperLeft = this.calculateNewLocalUpperLeft(this.getLocalUpperLeft(),
					oldDimension, newDimension, deltaRotation);
			SVGUtil.setPoint(this.anchorTextElement, newUpperLeft);
			this.initialDimensions(newUpperLeft, newDimension);

			recalculateTransformations();
			adjustLinkedTextGroupPosition();

			updateAreaTextPositions();

			// The lines are rebuilt only when clipping or wrapping depends on the box size.
			if (getStyle().getOverflow() == Overflow.HIDDEN || getStyle().getWordWrap() == WordWrap.WRAP) {
				this.setTextForArea(this.getText());
			}
		} else {
			// Zero or negative sizes are rejected, and nothing has been changed at that point.
			throw new UnsupportedContentOperationException(
					ContentOperation.RESIZE,
					String.format(
							"SVGText with content_id %s can only be resized to dimensions larger than zero \n (given parameters: width %f; height %f)",
							this.getContentId(), width, height));
		}
	}

	/**
	 * For CLOCKWISE, HALF and COUNTERCLOCKWISE, the point is moved back by the growth on the
	 * relevant axes. Example: CLOCKWISE with width going from 100 to 150 moves x by -50. Any other
	 * rotation leaves the point unchanged.
	 */
	private DefaultPoint calculateNewLocalUpperLeft(final DefaultPoint localUpperLeft,
			final DefaultDimension oldDimension, final DefaultDimension newDimension,
			final ViewportRotation deltaRotation) {
		final DefaultPoint newUpperLeft = new DefaultPoint(localUpperLeft);
		final float deltaWidth = newDimension.getWidth() - oldDimension.getWidth();
		final float deltaHeight = newDimension.getHeight() - oldDimension.getHeight();
		switch (deltaRotation) {
			case CLOCKWISE:
				newUpperLeft.translate(-deltaWidth, 0);
				break;
			case HALF:
				newUpperLeft.translate(-deltaWidth, -deltaHeight);
				break;
			case COUNTERCLOCKWISE:
				newUpperLeft.translate(0, -deltaHeight);
				break;

		}
		return newUpperLeft;
	}

	@Override
	public void delete() throws UnsupportedContentOperationException {
		if (!getSupportedOperations().contains(ContentOperation.DELETE)) {
			throw new UnsupportedContentOperationException(ContentOperation.DELETE, "SVGText with content_id "
					+ this.getContentId() + " can not be deleted!");
		}
		// The anchor is removed first; the linked group exists only for textareas.
		this.anchorTextElement.getParentNode().removeChild(this.anchorTextElement);
		// plain text elements have no linked group, so we must check for null
		if (this.linkedTextGroup != null) {
			this.linkedTextGroup.getParentNode().removeChild(this.linkedTextGroup);
		}
		try {
			// The owning object re-reads its layers so the removed text is no longer listed; a
			// failure is rethrown unchecked.
			this.getParent().getParent().updateLayers();
		} catch (final CeWeSVGDocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	public void removeTextMoveListener(final DOMTextMoveListener listener) {
		this.textMoveListeners.remove(listener);
	}

	public void addTextMoveListener(final DOMTextMoveListener listener) {
		// Removing first means a listener is held at most once and moves to the end of the
		// notification order.
		removeTextMoveListener(listener);
		this.textMoveListeners.add(listener);
	}

	@Override
	public void setIsDefaultText(final boolean isInitialText) {
		// Writes "true" or "false" into IS_DEFAULT; the call is skipped while the anchor field is
		// still null.
		if (this.anchorTextElement != null) {
			DOMUtil.setAttributeString(this.anchorTextElement, CeWeAttribute.IS_DEFAULT,
					Boolean.toString(isInitialText));
		}
	}

	@Override
	public boolean hasDefaultText() {
		// A missing anchor or attribute counts as default text; only a value of "false" (ignoring
		// case) does not, so "no" still counts as default.
		if (this.anchorTextElement == null || !DOMUtil.hasAttribute(this.anchorTextElement, CeWeAttribute.IS_DEFAULT)) {
			return true;
		} else {
			return !"false".equalsIgnoreCase(DOMUtil.getAttributeString(this.anchorTextElement,
					CeWeAttribute.IS_DEFAULT));
		}
	}

	@Override
	protected void storeAdditionalRotation(final ViewportRotation rotation, final DefaultPoint rotationCenter) {
		// For textareas, the group's transform is rebuilt from the anchor's so that the lines
		// follow the new rotation.
		SVGUtil.increaseRotation(this.anchorTextElement, rotation.getAngle(), rotationCenter);
		if (this.isTextArea()) {
			adjustLinkedTextGroupPosition();
		}
	}

	@Override
	public ViewportRotation getRotationOfContent() {
		// Content rotation is stored as the ROTATION_OF_CONTENT attribute of the anchor, separate
		// from its transform.
		return SVGUtil.getViewportRotation(this.anchorTextElement, CeWeAttribute.ROTATION_OF_CONTENT);
	}

	@Override
	protected void setRotationOfContent(final ViewportRotation rotation) {
		SVGUtil.setViewportRotation(this.anchorTextElement, CeWeAttribute.ROTATION_OF_CONTENT, rotation);

	}

	@Override
	protected void storeLocalSize(final DefaultDimension newDimension) {
		SVGUtil.setDimension(this.anchorTextElement, newDimension);
	}

	@Override
	public boolean hasInitialText() {
		// True when the anchor has at least one INITIAL_TEXT child element.
		return DOMUtil.getChildElements(this.anchorTextElement, CeWeTag.INITIAL_TEXT).isEmpty() == false;
	}

	/**
	 * Returns the first INITIAL_TEXT child, or the element itself when there is none.
	 */
	protected static Element getContentNode(final Element textNode) {
		final List<Element> initialTextNodes = DOMUtil.getChildElements(textNode, CeWeTag.INITIAL_TEXT);
		if (initialTextNodes.isEmpty()) {
			return textNode;
		} else {
			return initialTextNodes.get(0);
		}
	}
}
