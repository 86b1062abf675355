/*
 * Computes the shown page geometry from the page size, its origin and four trimming widths
 * supplied by subclasses, together with the current, default and supported viewport rotations. The
 * rotated trimmed origin is the trimmed page's center minus half the rotated trimmed size. The
 * production rotation is the current rotation minus the default one, and
 * correctPositionForProduction uses it to map a shown point back.
 */
package de.torviria.xsvg.common;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.ViewportRotation;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.SVGRotation;

import java.util.EnumSet;

/**
 * Viewport geometry: rotation is done around the center of the trimmed page, so the trimmed page
 * keeps its center in every rotation.
 */
public abstract class AbstractViewportWrapper implements ViewportWrapper {

	public enum TrimmingSides {
		LEFT, TOP, RIGHT, BOTTOM
	}

	private ViewportRotation viewportRotation = ViewportRotation.NORMAL;
	private ViewportRotation defaultViewportRotation = ViewportRotation.NORMAL;
	/**
	 * setViewportRotation accepts only rotations in this set; every rotation is allowed until a
	 * subclass narrows it.
	 */
	private EnumSet<ViewportRotation> supportedRotations = EnumSet.allOf(ViewportRotation.class);

	/** @return the trimming sides in pixels, in {@link TrimmingSides} order */
	protected abstract float[] readTrimming();

	/** @return the upper left point of the whole page */
	protected abstract Point getPageOrigin();

	@Override
	public AbstractViewportWrapper clone() {
		try {
			AbstractViewportWrapper that = (AbstractViewportWrapper) super.clone();
			// The set is mutable, so the clone gets its own copy instead of sharing it.
			that.supportedRotations = EnumSet.copyOf(supportedRotations);
			return that;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public float[] getTrimming() {
		// A copy, so callers cannot change the array the subclass returns.
		return readTrimming().clone();
	}

	private DefaultDimension getTrimmedDimension() {
		final Dimension page = getDimension();
		final float[] t = readTrimming();
		// A page of 1000 x 800 with trimming {10, 20, 30, 40} gives 960 x 740.
		return new DefaultDimension(page.getWidth() - t[TrimmingSides.LEFT.ordinal()] - t[TrimmingSides.RIGHT.ordinal()],
			page.getHeight() - t[TrimmingSides.TOP.ordinal()] - t[TrimmingSides.BOTTOM.ordinal()]);
	}

	private DefaultPoint getTrimmedCenter() {
		final float[] t = readTrimming();
		final DefaultDimension trimmed = getTrimmedDimension();
		final Point origin = getPageOrigin();
		// With page origin (0, 0) and the numbers above: (10 + 480, 20 + 370) = (490, 390).
		return new DefaultPoint(origin.getX() + t[TrimmingSides.LEFT.ordinal()] + trimmed.getWidth() / 2f,
			origin.getY() + t[TrimmingSides.TOP.ordinal()] + trimmed.getHeight() / 2f);
	}

	@Override
	public Dimension getRotatedTrimmedDimension() {
		return getTrimmedDimension().rotate(viewportRotation);
	}

	@Override
	public Point getRotatedTrimmedOrigin() {
		final DefaultPoint center = getTrimmedCenter();
		final Dimension rotated = getRotatedTrimmedDimension();
		// If the rotation swaps the size to 740 x 960, this gives (490 - 370, 390 - 480) = (120,
		// -90).
		return center.translate(-rotated.getWidth() / 2f, -rotated.getHeight() / 2f);
	}

	@Override
	public SVGRotation getSVGRotation() {
		return new SVGRotation(viewportRotation.getAngle(), getTrimmedCenter());
	}

	@Override
	public ViewportRotation getViewportRotation() {
		return viewportRotation;
	}

	@Override
	public boolean setViewportRotation(ViewportRotation rotation) {
		// A null or unsupported rotation is refused, and the current one is kept.
		if (rotation == null || !supportedRotations.contains(rotation)) {
			return false;
		}
		this.viewportRotation = rotation;
		return true;
	}

	@Override
	public ViewportRotation getDefaultViewportRotation() {
		return defaultViewportRotation;
	}

	@Override
	public void setDefaultViewportRotation(ViewportRotation rotation) {
		// Not checked against the supported set.
		this.defaultViewportRotation = rotation;
	}

	@Override
	public EnumSet<ViewportRotation> getSupportedViewportRotations() {
		return EnumSet.copyOf(supportedRotations);
	}

	protected void setSupportedViewportRotations(EnumSet<ViewportRotation> rotations) {
		this.supportedRotations = EnumSet.copyOf(rotations);
	}

	@Override
	public ViewportRotation getProductionRotation() {
		return viewportRotation.subtract(defaultViewportRotation);
	}

	@Override
	public Point correctPositionForProduction(DefaultPoint position, DefaultDimension pageSize) {
		final float x = position.getX();
		final float y = position.getY();
		final float w = pageSize.getWidth();
		final float h = pageSize.getHeight();
		// turns the shown page back by the production rotation
		switch (getProductionRotation()) {
			case CLOCKWISE:
				// Clockwise maps (x, y) to (y, w - x): with w = 100, (10, 20) becomes (20, 90).
				return new DefaultPoint(y, w - x);
			case HALF:
				return new DefaultPoint(w - x, h - y);
			case COUNTERCLOCKWISE:
				return new DefaultPoint(h - y, x);
			default:
				return new DefaultPoint(x, y);
		}
	}
}
