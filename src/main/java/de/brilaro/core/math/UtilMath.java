package de.brilaro.core.math;

/**
 * Geometry helpers.
 */
public final class UtilMath {
	private UtilMath() {
	}

	/**
	 * The scale that makes w x h fit into maxW x maxH (the smaller of both ratios).
	 */
	public static float fitInside(float w, float h, float maxW, float maxH) {
		return Math.min(maxW / w, maxH / h);
	}

	/**
	 * As {@link #fitInside(float, float, float, float)}, but not smaller than the scale that
	 * reaches minW or minH.
	 */
	public static float fitInside(float w, float h, float maxW, float maxH, float minW, float minH) {
		return Math.max(fitInside(w, h, maxW, maxH), Math.max(minW / w, minH / h));
	}

	/**
	 * The scale that makes w x h cover minW x minH (the larger of both ratios).
	 */
	public static float fitOutside(float w, float h, float minW, float minH) {
		return Math.max(minW / w, minH / h);
	}

	/**
	 * The angle in degrees (-180..180] from the direction pivot-&gt;(x0,y0) to pivot-&gt;(x1,y1),
	 * counter-clockwise in y-up coordinates.
	 */
	public static double getAgle(float pivotX, float pivotY, float x0, float y0, float x1, float y1) {
		double a = Math.toDegrees(Math.atan2(y1 - pivotY, x1 - pivotX) - Math.atan2(y0 - pivotY, x0 - pivotX));
		while (a <= -180) {
			a += 360;
		}
		while (a > 180) {
			a -= 360;
		}
		return a;
	}

	/**
	 * The point of the line through a and b that is closest to p.
	 */
	public static Vec2f closestPointOnLine(Vec2f p, Vec2f a, Vec2f b) {
		float dx = b.getX() - a.getX();
		float dy = b.getY() - a.getY();
		float len2 = dx * dx + dy * dy;
		if (len2 == 0) {
			return a;
		}
		float t = ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len2;
		return new Vec2f(a.getX() + t * dx, a.getY() + t * dy);
	}

	/**
	 * The distance of p from the line through a and b.
	 */
	public static double distPointToLine(Vec2f p, Vec2f a, Vec2f b) {
		Vec2f foot = closestPointOnLine(p, a, b);
		double dx = p.getX() - foot.getX();
		double dy = p.getY() - foot.getY();
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Whether two convex quadrilaterals overlap (separating axis test). Each is given as
	 * {top left x, y, top right x, y, bottom left x, y, bottom right x, y}.
	 */
	public static boolean areRectsColliding(float[] a, float[] b) {
		float[] pa = outline(a);
		float[] pb = outline(b);
		return !separated(pa, pb) && !separated(pb, pa);
	}

	/**
	 * The corners in outline order: top left, top right, bottom right, bottom left.
	 */
	private static float[] outline(float[] r) {
		return new float[]{r[0], r[1], r[2], r[3], r[6], r[7], r[4], r[5]};
	}

	/**
	 * true if an edge normal of p separates both polygons.
	 */
	private static boolean separated(float[] p, float[] q) {
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			float nx = -(p[2 * j + 1] - p[2 * i + 1]);
			float ny = p[2 * j] - p[2 * i];
			if (nx == 0 && ny == 0) {
				continue;
			}
			float minP = Float.MAX_VALUE, maxP = -Float.MAX_VALUE, minQ = Float.MAX_VALUE, maxQ = -Float.MAX_VALUE;
			for (int k = 0; k < 4; k++) {
				float dp = p[2 * k] * nx + p[2 * k + 1] * ny;
				float dq = q[2 * k] * nx + q[2 * k + 1] * ny;
				minP = Math.min(minP, dp);
				maxP = Math.max(maxP, dp);
				minQ = Math.min(minQ, dq);
				maxQ = Math.max(maxQ, dq);
			}
			if (maxP < minQ || maxQ < minP) {
				return true;
			}
		}
		return false;
	}
}
