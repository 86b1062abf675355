package de.torviria.xsvg.common;

import de.torviria.xsvg.Dimension;
import de.torviria.xsvg.Point;
import de.torviria.xsvg.geometry.DefaultDimension;
import de.torviria.xsvg.geometry.DefaultPoint;
import de.torviria.xsvg.geometry.DefaultRectangle;
import de.torviria.xsvg.geometry.SVGRotation;

import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.TransformListHandler;

/**
 * A rectangle in local (element) coordinates placed on the page by an SVG transform list. Keeps
 * the axis parallel bounding box of the transformed rectangle in page pixels.
 */
public abstract class AbstractSVGRectangle {

	/**
	 * Collects an SVG transform list into one affine matrix (a b c d e f), x' = a*x + c*y + e,
	 * y' = b*x + d*y + f.
	 */
	public static class TransformHandler implements TransformListHandler {
		private double a = 1, b = 0, c = 0, d = 1, e = 0, f = 0;

		/** Multiplies the current matrix with the given one from the right. */
		private void concat(double a2, double b2, double c2, double d2, double e2, double f2) {
			double na = a * a2 + c * b2;
			double nb = b * a2 + d * b2;
			double nc = a * c2 + c * d2;
			double nd = b * c2 + d * d2;
			double ne = a * e2 + c * f2 + e;
			double nf = b * e2 + d * f2 + f;
			a = na;
			b = nb;
			c = nc;
			d = nd;
			e = ne;
			f = nf;
		}

		@Override
		public void startTransformList() throws ParseException {
		}

		@Override
		public void matrix(float a, float b, float c, float d, float e, float f) throws ParseException {
			concat(a, b, c, d, e, f);
		}

		@Override
		public void rotate(float theta) throws ParseException {
			double rad = Math.toRadians(theta);
			double cos = Math.cos(rad);
			double sin = Math.sin(rad);
			concat(cos, sin, -sin, cos, 0, 0);
		}

		@Override
		public void rotate(float theta, float cx, float cy) throws ParseException {
			translate(cx, cy);
			rotate(theta);
			translate(-cx, -cy);
		}

		@Override
		public void translate(float tx) throws ParseException {
			translate(tx, 0);
		}

		@Override
		public void translate(float tx, float ty) throws ParseException {
			concat(1, 0, 0, 1, tx, ty);
		}

		@Override
		public void scale(float sx) throws ParseException {
			scale(sx, sx);
		}

		@Override
		public void scale(float sx, float sy) throws ParseException {
			concat(sx, 0, 0, sy, 0, 0);
		}

		@Override
		public void skewX(float skx) throws ParseException {
			concat(1, 0, Math.tan(Math.toRadians(skx)), 1, 0, 0);
		}

		@Override
		public void skewY(float sky) throws ParseException {
			concat(1, Math.tan(Math.toRadians(sky)), 0, 1, 0, 0);
		}

		@Override
		public void endTransformList() throws ParseException {
		}

		public DefaultPoint transform(double x, double y) {
			return new DefaultPoint(a * x + c * y + e, b * x + d * y + f);
		}

		/** @return the rotation of the x axis in degrees */
		public float getRotation() {
			return (float) Math.toDegrees(Math.atan2(b, a));
		}

		/** @return the scale of the x axis */
		public float getScale() {
			return (float) Math.sqrt(a * a + b * b);
		}
	}

	private DefaultPoint localUpperLeft;
	private DefaultDimension localSize;
	private TransformHandler transform;
	private float angle;
	private DefaultRectangle boundingBox;

	protected AbstractSVGRectangle(DefaultRectangle localBox, TransformHandler transform) {
		initialDimensions(localBox.getUpperLeftPoint(), localBox.getDimension());
		setTransformParser(transform);
		calculateBoundingBox();
	}

	/** @return the viewport of the page the rectangle is on */
	protected abstract ViewportWrapper getViewport();

	protected void initialDimensions(Point upperLeft, Dimension size) {
		this.localUpperLeft = new DefaultPoint(upperLeft);
		this.localSize = new DefaultDimension(size);
	}

	protected void setAngle(float angle) {
		this.angle = angle;
	}

	/** Takes the parsed transform; the rotation is read from it. */
	protected void setTransformParser(TransformHandler transform) {
		this.transform = transform;
		this.angle = transform.getRotation();
	}

	/** Recomputes the page bounding box of the transformed local rectangle. */
	protected void calculateBoundingBox() {
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (DefaultPoint p : corners()) {
			DefaultPoint t = transform.transform(p.getX(), p.getY());
			minX = Math.min(minX, t.getX());
			minY = Math.min(minY, t.getY());
			maxX = Math.max(maxX, t.getX());
			maxY = Math.max(maxY, t.getY());
		}
		boundingBox = new DefaultRectangle(new DefaultPoint(minX, minY), new DefaultDimension(maxX - minX, maxY - minY));
	}

	private DefaultPoint[] corners() {
		float x = localUpperLeft.getX();
		float y = localUpperLeft.getY();
		float w = localSize.getWidth();
		float h = localSize.getHeight();
		return new DefaultPoint[] { new DefaultPoint(x, y), new DefaultPoint(x + w, y), new DefaultPoint(x, y + h), new DefaultPoint(x + w, y + h) };
	}

	/** @return the bounding box as the page is shown, i.e. rotated by the viewport, relative to the trimmed page */
	private DefaultRectangle getShownBoundingBox() {
		final SVGRotation rotation = getViewport().getSVGRotation();
		final double rad = Math.toRadians(rotation.getAngle());
		final double cos = Math.cos(rad);
		final double sin = Math.sin(rad);
		final Point origin = getViewport().getRotatedTrimmedOrigin();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		DefaultPoint ul = boundingBox.getUpperLeftPoint();
		DefaultDimension dim = boundingBox.getDimension();
		float[][] pts = { { ul.getX(), ul.getY() }, { ul.getX() + dim.getWidth(), ul.getY() }, { ul.getX(), ul.getY() + dim.getHeight() },
			{ ul.getX() + dim.getWidth(), ul.getY() + dim.getHeight() } };
		for (float[] p : pts) {
			double dx = p[0] - rotation.getCenter().getX();
			double dy = p[1] - rotation.getCenter().getY();
			float x = (float) (rotation.getCenter().getX() + dx * cos - dy * sin - origin.getX());
			float y = (float) (rotation.getCenter().getY() + dx * sin + dy * cos - origin.getY());
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		return new DefaultRectangle(new DefaultPoint(minX, minY), new DefaultDimension(maxX - minX, maxY - minY));
	}

	/**
	 * @param scale factor applied to the pixel values
	 * @param shown true for the position on the page as shown (viewport rotation, trimmed), false
	 *            for document pixels
	 */
	public DefaultPoint getBoundingBoxOrigin(float scale, boolean shown) {
		DefaultPoint p = shown ? getShownBoundingBox().getUpperLeftPoint() : new DefaultPoint(boundingBox.getUpperLeftPoint());
		return new DefaultPoint(p.getX() * scale, p.getY() * scale);
	}

	/** @return the bounding box dimension in document pixels, scaled */
	public DefaultDimension getBoundingBoxDimension(float scale) {
		return new DefaultDimension(boundingBox.getDimension()).scale(scale);
	}

	/** @return the bounding box dimension as shown (viewport rotation applied), scaled */
	public DefaultDimension getPixelDimension(float scale) {
		return new DefaultDimension(getShownBoundingBox().getDimension()).scale(scale);
	}

	/** @return the local size scaled by the transform */
	public DefaultDimension getScaledSize() {
		return new DefaultDimension(localSize).scale(transform.getScale());
	}

	public DefaultPoint getLocalUpperLeft() {
		return new DefaultPoint(localUpperLeft);
	}

	public DefaultDimension getLocalSize() {
		return new DefaultDimension(localSize);
	}

	public DefaultPoint getLocalCenter() {
		return new DefaultPoint(localUpperLeft.getX() + localSize.getWidth() / 2f, localUpperLeft.getY() + localSize.getHeight() / 2f);
	}

	/** @return the rotation in degrees */
	public float getRotation() {
		return angle;
	}

}
