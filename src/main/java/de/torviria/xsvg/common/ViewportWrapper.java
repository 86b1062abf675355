package de.torviria.xsvg.common;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.SVGRotation;

import java.util.EnumSet;

/**
 * The visible part of a page: the page dimension, the trimming (bleed) on each side and the
 * rotation in which the page is shown.
 */
public interface ViewportWrapper extends Cloneable {

	ViewportWrapper clone();

	/** @return the whole page, trimming included, unrotated */
	Dimension getDimension();

	/** @return the trimming in pixels, indexed by {@link AbstractViewportWrapper.TrimmingSides} ordinal */
	float[] getTrimming();

	/** @return the trimmed page in the current rotation */
	Dimension getRotatedTrimmedDimension();

	/** @return the upper left point of the trimmed page in the current rotation */
	Point getRotatedTrimmedOrigin();

	/** @return the rotation that turns the page content into the current rotation */
	SVGRotation getSVGRotation();

	ViewportRotation getViewportRotation();

	/** @return true if the rotation is supported (and now set) */
	boolean setViewportRotation(ViewportRotation rotation);

	ViewportRotation getDefaultViewportRotation();

	void setDefaultViewportRotation(ViewportRotation rotation);

	EnumSet<ViewportRotation> getSupportedViewportRotations();

	/** @return the rotation between the default and the current rotation */
	ViewportRotation getProductionRotation();

	/**
	 * @param position a position on the page as shown
	 * @param pageSize the size of the page as shown
	 * @return the position on the page in production (default) orientation
	 */
	Point correctPositionForProduction(DefaultPoint position, DefaultDimension pageSize);
}
