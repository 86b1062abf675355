package de.torviria.xsvg.common;

import de.torviria.xsvg.CeWeSVGDocumentException;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.SVGText;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.dom.DOMTransformListParserFactory;
import de.torviria.xsvg.font.TextStyle;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.geometry.SVGRotation;

/**
 * A text of a document: a single text element, or a text area whose lines are laid out inside its
 * rectangle. The content of a text area may be turned by quarter turns against the area
 * (rotation of content), so that it reads upright in the viewport.
 */
public abstract class AbstractCeWeSVGText<D extends AbstractCeWeSVGDocument<?, ?>> extends AbstractSVGRectangle implements SVGText {

	/** Line distance as a multiple of the font size. */
	private static final float LINE_SPACING = 1.2f;

	/** Replaces spaces by non breaking spaces, so SVG keeps runs of spaces. */
	public static String useNonbreakableSpaces(String text) {
		return text.replace(' ', '\u00A0');
	}

	private DefaultCeWeSVGLayer<D> parent;
	private final String contentId;
	private final boolean isTextArea;
	private TextStyle style;

	protected AbstractCeWeSVGText(DefaultCeWeSVGLayer<D> parent, String contentId, DefaultRectangle localBox, float svgResolution,
		boolean isTextArea, DOMTransformListParserFactory transformParserFactory) throws CeWeSVGDocumentException {
		super(localBox, transformParserFactory.createParser(new TransformHandler()));
		this.parent = parent;
		this.contentId = contentId;
		this.isTextArea = isTextArea;
		this.style = new TextStyle(svgResolution);
	}

	@Override
	protected ViewportWrapper getViewport() {
		return parent.getParent().getViewport();
	}

	@Override
	public DefaultCeWeSVGLayer<D> getParent() {
		return parent;
	}

	public void setParent(DefaultCeWeSVGLayer<D> parent) {
		this.parent = parent;
	}

	@Override
	public String getContentId() {
		return contentId;
	}

	@Override
	public boolean isTextArea() {
		return isTextArea;
	}

	public TextStyle getStyle() {
		return style;
	}

	public void setStyle(TextStyle style) {
		this.style = style;
		this.style.setModified(true);
	}

	/** Sets a text the user wrote. */
	@Override
	public void setText(String text) {
		setText(text, false);
	}

	@Override
	public void setDefaultText(String text) {
		setText(text, true);
	}

	/** Empties a default text; it stays a default text. */
	public void clearDefaultText() {
		setText("", true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public AbstractCeWeSVGText<D> clone() throws CloneNotSupportedException {
		return (AbstractCeWeSVGText<D>) super.clone();
	}

	/** @return true if the content is turned by a quarter turn against the area */
	protected boolean hasDimonsionSwappedContent() {
		ViewportRotation rotation = getRotationOfContent();
		return rotation != null && rotation.isDimensionSwapping();
	}

	/** @return the content rotation under which new content reads upright in the viewport */
	protected ViewportRotation getRotationForNewContent() {
		return ViewportRotation.getNearestViewportRotationFromAngle(-getRotation() - getViewport().getViewportRotation().getAngle());
	}

	/** Takes the content rotation from the last rotation of a line group, if none is stored. */
	protected void readContentRotation(SVGRotation lastRotation) {
		if (lastRotation != null && getRotationOfContent() == null) {
			setRotationOfContent(ViewportRotation.getNearestViewportRotationFromAngle(lastRotation.getAngle()));
		}
	}

	/**
	 * Places the lines of a text area relative to the area's center (the line group is translated
	 * there): the first baseline one font size below the top, the next ones a line distance apart,
	 * aligned by the text anchor; the lines are then turned by the rotation of content.
	 */
	protected void updateAreaTextPositions() {
		final DefaultDimension size = getLocalSize();
		if (hasDimonsionSwappedContent()) {
			size.rotate(ViewportRotation.CLOCKWISE);
		}
		final float fontSize = style.getFontSize().getPxSize();
		final float left = -size.getWidth() / 2f;
		final float top = -size.getHeight() / 2f;
		float x;
		switch (style.getTextAnchor()) {
			case MIDDLE:
				x = 0f;
				break;
			case END:
				x = -left;
				break;
			default:
				x = left;
		}
		for (int i = 0; i < getLineCount(); i++) {
			setTextLineLocation(i, new DefaultPoint(x, top + fontSize + i * fontSize * LINE_SPACING));
		}
		final ViewportRotation rotation = getRotationOfContent();
		setTextAreaRotation(new SVGRotation(rotation == null ? 0 : rotation.getAngle(), new DefaultPoint(0, 0)));
	}

	protected abstract int getLineCount();

	protected abstract void setTextForArea(String text);

	protected abstract void setTextToElement(String text);

	protected abstract void setText(String text, boolean isDefault);

	protected abstract void setTextAreaRotation(SVGRotation rotation);

	protected abstract void setTextLineLocation(int i, Point point);

	/** Stores a further rotation of the element around the center. */
	protected abstract void storeAdditionalRotation(ViewportRotation rotation, DefaultPoint rotationCenter);

	protected abstract void setRotationOfContent(ViewportRotation rotation);

	protected abstract void storeLocalSize(DefaultDimension newDimension);
}
