/*
 * Reads the root's width, height and viewBox once in the constructor. It keeps the page origin,
 * the page size and four trimming values as fields that the base class queries, and removeTrimming
 * later folds the trimming into the page.
 */
package de.torviria.xsvg.dom;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.common.AbstractViewportWrapper;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.xml.DOMUtil;
import de.torviria.xsvg.xml.SVGAttribute;

import org.w3c.dom.Element;

/**
 * The viewport of a DOM document: the root's width and height give the whole page (from 0,0), its
 * viewBox the visible, trimmed part; no viewBox means no trimming.
 */
class DOMViewportWrapper extends AbstractViewportWrapper {

	private DefaultPoint pageOrigin;
	private DefaultDimension page;
	private float[] trimming;

	DOMViewportWrapper(DOMCeWeSVGDocument document) {
		final Element root = document.getContent().getDocumentElement();
		final float[] viewBox = parseNumbers(DOMUtil.getAttributeString(root, SVGAttribute.VIEWBOX));
		float width = parseLength(DOMUtil.getAttributeString(root, SVGAttribute.WIDTH));
		float height = parseLength(DOMUtil.getAttributeString(root, SVGAttribute.HEIGHT));
		// A viewBox counts only with exactly four numbers; any other count leaves all trimming
		// zero. Without a positive width or height, the page is taken to end where the viewBox
		// ends.
		if (viewBox.length == 4) {
			if (width <= 0 || height <= 0) {
				width = viewBox[0] + viewBox[2];
				height = viewBox[1] + viewBox[3];
			}
			// Example: width 220, height 320 and viewBox "10 10 200 300" give 10, 10, 10, 10. The
			// last two entries are what lies right of and below the viewBox.
			trimming = new float[] { viewBox[0], viewBox[1], width - viewBox[0] - viewBox[2], height - viewBox[1] - viewBox[3] };
		} else {
			trimming = new float[4];
		}
		pageOrigin = new DefaultPoint(0, 0);
		page = new DefaultDimension(Math.max(width, 0), Math.max(height, 0));
	}

	private static float[] parseNumbers(String value) {
		if (value == null || value.trim().isEmpty()) {
			return new float[0];
		}
		String[] parts = value.trim().split("[\\s,]+");
		float[] result = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Float.parseFloat(parts[i]);
		}
		return result;
	}

	/** @return the number of a length like "200" or "200px"; 0 for none */
	private static float parseLength(String value) {
		if (value == null) {
			return 0f;
		}
		// Strips a trailing unit, so "200px" and "50%" both read as their number and a bare "px"
		// reads as 0. Any other text throws NumberFormatException.
		String number = value.trim().replaceAll("[a-zA-Z%]+$", "");
		return number.isEmpty() ? 0f : Float.parseFloat(number);
	}

	@Override
	protected float[] readTrimming() {
		return trimming;
	}

	@Override
	protected Point getPageOrigin() {
		return pageOrigin;
	}

	@Override
	public Dimension getDimension() {
		return new DefaultDimension(page);
	}

	/** Makes the trimmed part the whole page. */
	void removeTrimming() {
		// With trimming of 10 on each side, a 220 by 320 page becomes 200 by 300 at origin 10,10.
		pageOrigin = new DefaultPoint(pageOrigin.getX() + trimming[TrimmingSides.LEFT.ordinal()], pageOrigin.getY() + trimming[TrimmingSides.TOP.ordinal()]);
		page = new DefaultDimension(page.getWidth() - trimming[TrimmingSides.LEFT.ordinal()] - trimming[TrimmingSides.RIGHT.ordinal()],
			page.getHeight() - trimming[TrimmingSides.TOP.ordinal()] - trimming[TrimmingSides.BOTTOM.ordinal()]);
		trimming = new float[4];
	}

	@Override
	public DOMViewportWrapper clone() {
		DOMViewportWrapper that = (DOMViewportWrapper) super.clone();
		// Only the trimming array is copied; origin and page are shared because removeTrimming
		// replaces those objects instead of changing them.
		that.trimming = trimming.clone();
		return that;
	}
}
