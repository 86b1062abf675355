/*
 * Converts between SVG attributes on DOM elements and the geometry types: points, sizes, boxes,
 * colors and rotations. The transform attribute is handled as text. New rotate, translate and
 * scale items are appended or prepended, and regular expressions find the last rotate or scale
 * item to read or cut out. Integral numbers are written without a fraction. stripDocument prunes a
 * document down to chosen elements: it first marks their ancestor paths, then walks down from the
 * root element along those paths only.
 */
package de.torviria.xsvg.xml;

import de.brilaro.awt.Color;
import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.SVGRotation;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes SVG geometry attributes and transform lists.
 */
public final class SVGUtil {

	/**
	 * Group 1 is the angle; groups 2 and 3 are an optional center, set off by whitespace or
	 * commas, so both "rotate(45)" and "rotate(45, 10, 20)" match. Numbers are runs of digits,
	 * signs, dots and exponent letters.
	 */
	private static final Pattern ROTATE = Pattern.compile("rotate\\(\\s*([-+0-9.eE]+)(?:[\\s,]+([-+0-9.eE]+)[\\s,]+([-+0-9.eE]+))?\\s*\\)");
	/**
	 * Matches a whole scale(...) item of any content, as long as it holds no ')'.
	 */
	private static final Pattern SCALE = Pattern.compile("scale\\([^)]*\\)");

	private SVGUtil() {
	}

	/**
	 * Integral values lose the fraction, e.g. 90.0f gives "90" while 1.5f gives "1.5", so written
	 * transforms stay short.
	 */
	private static String format(float value) {
		return value == (long) value ? Long.toString((long) value) : Float.toString(value);
	}

	private static String getTransform(Element element) {
		String transform = DOMUtil.getAttributeString(element, SVGAttribute.TRANSFORM);
		// A missing attribute reads as the empty string, so callers can concatenate without a null
		// check.
		return transform == null ? "" : transform.trim();
	}

	private static void setTransform(Element element, String transform) {
		DOMUtil.setAttributeString(element, SVGAttribute.TRANSFORM, transform.trim());
	}

	private static void append(Element element, String part) {
		// On an empty list the leading space is dropped by the trim in setTransform, e.g. ""
		// becomes "rotate(90 0 0)".
		setTransform(element, getTransform(element) + " " + part);
	}

	public static String getRotationString(float angle, Point center) {
		// The center is always written out, even when it is 0 0.
		return "rotate(" + format(angle) + " " + format(center.getX()) + " " + format(center.getY()) + ")";
	}

	public static void appendRotation(Element element, SVGRotation rotation) {
		append(element, getRotationString(rotation.getAngle(), rotation.getCenter()));
	}

	public static void prependRotation(Element element, SVGRotation rotation) {
		// Puts the rotation at the front of the list instead of the end; in SVG the leftmost item
		// acts in the parent's coordinate system, outside all later items.
		setTransform(element, getRotationString(rotation.getAngle(), rotation.getCenter()) + " " + getTransform(element));
	}

	/** Turns the element further by the angle around the center. */
	public static void increaseRotation(Element element, float angle, Point center) {
		append(element, getRotationString(angle, center));
	}

	public static void appendTranslate(Element element, Point translation) {
		append(element, "translate(" + format(translation.getX()) + " " + format(translation.getY()) + ")");
	}

	public static void appendScale(Element element, double scale) {
		// The scale is narrowed to float before formatting, so 2.0 gives "scale(2)".
		append(element, "scale(" + format((float) scale) + ")");
	}

	/** @return the last rotate(...) of the transform list, or null */
	public static SVGRotation readLastRotation(Element element) {
		Matcher m = ROTATE.matcher(getTransform(element));
		SVGRotation last = null;
		// Keeps only the last match. For "rotate(30 10 20) translate(5 5) rotate(90)" it yields
		// angle 90 around (0, 0), because the missing center defaults to zero.
		while (m.find()) {
			float cx = m.group(2) == null ? 0 : Float.parseFloat(m.group(2));
			float cy = m.group(3) == null ? 0 : Float.parseFloat(m.group(3));
			// A matched token that is no valid number, such as "1..2", makes Float.parseFloat
			// throw NumberFormatException.
			last = new SVGRotation(Float.parseFloat(m.group(1)), new DefaultPoint(cx, cy));
		}
		return last;
	}

	public static void removeLastRotation(Element element) {
		removeLast(element, ROTATE);
	}

	public static void removeLastScale(Element element) {
		removeLast(element, SCALE);
	}

	private static void removeLast(Element element, Pattern pattern) {
		String transform = getTransform(element);
		Matcher m = pattern.matcher(transform);
		int start = -1;
		int end = -1;
		// Only the span of the final match is kept. Without any match, start stays -1 and the
		// attribute is left untouched.
		while (m.find()) {
			start = m.start();
			end = m.end();
		}
		if (start >= 0) {
			// The cut is bridged with a space and whitespace runs are collapsed. For example,
			// removing the rotation from "translate(5 5) rotate(90) scale(2)" leaves "translate(5
			// 5) scale(2)"; the trim in setTransform clears the edges.
			setTransform(element, (transform.substring(0, start) + " " + transform.substring(end)).replaceAll("\\s+", " "));
		}
	}

	/** @return the rotation stored in the attribute, or null if there is none */
	public static ViewportRotation getViewportRotation(Element element, TagName attribute) {
		return ViewportRotation.getViewportRotationFromString(DOMUtil.getAttributeString(element, attribute));
	}

	public static void setViewportRotation(Element element, TagName attribute, ViewportRotation rotation) {
		// Only the integer angle is stored; ViewportRotation reads it back from that string.
		DOMUtil.setAttributeString(element, attribute, Integer.toString(rotation.getAngle()));
	}

	public static DefaultPoint readPoint(Element element) {
		return new DefaultPoint(DOMUtil.getAttributeFloat(element, SVGAttribute.X), DOMUtil.getAttributeFloat(element, SVGAttribute.Y));
	}

	public static DefaultDimension readDimension(Element element) {
		return new DefaultDimension(DOMUtil.getAttributeFloat(element, SVGAttribute.WIDTH), DOMUtil.getAttributeFloat(element, SVGAttribute.HEIGHT));
	}

	public static void setPoint(Element element, Point point) {
		// Goes through format, so whole coordinates are written without ".0".
		DOMUtil.setAttributeString(element, SVGAttribute.X, format(point.getX()));
		DOMUtil.setAttributeString(element, SVGAttribute.Y, format(point.getY()));
	}

	public static void setDimension(Element element, Dimension dimension) {
		DOMUtil.setAttributeString(element, SVGAttribute.WIDTH, format(dimension.getWidth()));
		DOMUtil.setAttributeString(element, SVGAttribute.HEIGHT, format(dimension.getHeight()));
	}

	/** Writes "x y width height" into the attribute, e.g. the viewBox. */
	public static void setBox(Element element, TagName attribute, Point upperLeft, Dimension dimension) {
		DOMUtil.setAttributeString(element, attribute,
			format(upperLeft.getX()) + " " + format(upperLeft.getY()) + " " + format(dimension.getWidth()) + " " + format(dimension.getHeight()));
	}

	public static String toHexString(Color color) {
		// Two lowercase hex digits per channel and no alpha, e.g. red 255, green 128, blue 0 gives
		// "#ff8000".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Removes every element of the document except the kept elements, their content, their
	 * ancestors and the metadata, definitions and clip paths, which the rest may need.
	 */
	public static void stripDocument(Element... keep) {
		// Besides leaving the document untouched, this guard keeps keep[0] below from failing on
		// an empty array.
		if (keep.length == 0) {
			return;
		}
		// Holds each kept element and every ancestor up to the Document node. Strip descends only
		// into these nodes.
		Set<Node> onPath = new HashSet<Node>();
		for (Element e : keep) {
			for (Node n = e; n != null; n = n.getParentNode()) {
				onPath.add(n);
			}
		}
		// Only the kept elements themselves: strip stops at them, so their whole content survives.
		Set<Node> kept = new HashSet<Node>();
		for (Element e : keep) {
			kept.add(e);
		}
		strip(keep[0].getOwnerDocument().getDocumentElement(), onPath, kept);
	}

	private static void strip(Element element, Set<Node> onPath, Set<Node> kept) {
		// Stops the descent so that nothing inside a kept element is removed.
		if (kept.contains(element)) {
			return;
		}
		Node child = element.getFirstChild();
		while (child != null) {
			// The sibling is read before any removal, because a removed child is detached and its
			// getNextSibling would return null.
			Node next = child.getNextSibling();
			// Text, comments and other non-element children stay at every visited level.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) child;
				// On-path elements are kept and pruned further. Off-path metadata, clipPath and
				// any element named "defs" in any namespace are kept whole. All other elements go.
				if (onPath.contains(e)) {
					strip(e, onPath, kept);
				} else if (!DOMUtil.hasTagName(e, SVGTag.METADATA) && !DOMUtil.hasTagName(e, SVGTag.CLIP_PATH) && !"defs".equals(e.getLocalName())) {
					element.removeChild(e);
				}
			}
			child = next;
		}
	}
}
