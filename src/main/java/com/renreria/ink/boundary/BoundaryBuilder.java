package com.renreria.ink.boundary;

import android.graphics.PointF;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the outline of a path of points with a width (x, y, width and maybe more values per
 * point): both sides of the path joined by round caps; a path of a single position becomes a
 * circle.
 */
public class BoundaryBuilder {
	/** control point distance of a Bezier quarter circle */
	private static final float KAPPA = 0.5522848f;

	private final List<float[]> points = new ArrayList<float[]>();

	/** Adds size floats of a path with the given stride. */
	public void addPath(FloatBuffer path, int size, int stride) {
		for (int i = 0; i + stride <= size; i += stride) {
			float x = path.get(i);
			float y = path.get(i + 1);
			float w = stride > 2 ? path.get(i + 2) : 1f;
			if (!points.isEmpty()) {
				float[] last = points.get(points.size() - 1);
				if (last[0] == x && last[1] == y) {
					last[2] = Math.max(last[2], w);
					continue;
				}
			}
			points.add(new float[] { x, y, w });
		}
	}

	/** @return the outline, or null if no point was added */
	public Boundary getBoundary() {
		if (points.isEmpty()) {
			return null;
		}
		final List<PointF[]> contour = new ArrayList<PointF[]>();
		final int n = points.size();
		if (n == 1) {
			float[] p = points.get(0);
			PointF start = new PointF(p[0] + p[2] / 2f, p[1]);
			for (int q = 0; q < 4; q++) {
				start = addArc(contour, p[0], p[1], p[2] / 2f, start, q * Math.PI / 2, 1);
			}
		} else {
			final PointF[] left = new PointF[n];
			final PointF[] right = new PointF[n];
			for (int i = 0; i < n; i++) {
				float[] prev = points.get(Math.max(0, i - 1));
				float[] next = points.get(Math.min(n - 1, i + 1));
				double dx = next[0] - prev[0];
				double dy = next[1] - prev[1];
				double len = Math.hypot(dx, dy);
				double nx = len == 0 ? 0 : -dy / len;
				double ny = len == 0 ? 1 : dx / len;
				float[] p = points.get(i);
				float r = p[2] / 2f;
				left[i] = new PointF((float) (p[0] + nx * r), (float) (p[1] + ny * r));
				right[i] = new PointF((float) (p[0] - nx * r), (float) (p[1] - ny * r));
			}
			for (int i = 0; i + 1 < n; i++) {
				contour.add(line(left[i], left[i + 1]));
			}
			addCap(contour, points.get(n - 1), left[n - 1]);
			for (int i = n - 1; i > 0; i--) {
				contour.add(line(right[i], right[i - 1]));
			}
			addCap(contour, points.get(0), right[0]);
		}
		Boundary boundary = new Boundary();
		boundary.addContour(contour);
		return boundary;
	}

	private static PointF[] line(PointF a, PointF b) {
		return new PointF[] { a, new PointF(a.x + (b.x - a.x) / 3f, a.y + (b.y - a.y) / 3f),
			new PointF(a.x + 2f * (b.x - a.x) / 3f, a.y + 2f * (b.y - a.y) / 3f), b };
	}

	/**
	 * Half circle around the point from one side of the path to the other, bulging outwards, as
	 * two quarter arcs.
	 */
	private static void addCap(List<PointF[]> contour, float[] center, PointF from) {
		double angle = Math.atan2(from.y - center[1], from.x - center[0]);
		float r = center[2] / 2f;
		PointF next = addArc(contour, center[0], center[1], r, from, angle, -1);
		addArc(contour, center[0], center[1], r, next, angle - Math.PI / 2, -1);
	}

	/**
	 * Adds the quarter arc from the angle, turning by the sign's quarter turn, and returns its end.
	 */
	private static PointF addArc(List<PointF[]> contour, float cx, float cy, float r, PointF from, double angle, int sign) {
		double end = angle + sign * Math.PI / 2;
		PointF to = new PointF((float) (cx + r * Math.cos(end)), (float) (cy + r * Math.sin(end)));
		PointF c1 = new PointF((float) (from.x - sign * KAPPA * r * Math.sin(angle)), (float) (from.y + sign * KAPPA * r * Math.cos(angle)));
		PointF c2 = new PointF((float) (to.x + sign * KAPPA * r * Math.sin(end)), (float) (to.y - sign * KAPPA * r * Math.cos(end)));
		contour.add(new PointF[] { from, c1, c2, to });
		return to;
	}
}
