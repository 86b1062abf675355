package de.brilaro.renreria.model;

import com.brilaro.wdg.IPath;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed outline: a start point followed by cubic Bezier segments (two control points and an
 * end point each).
 */
public class Curve {
	private PointF start = new PointF(0, 0);
	/** six values per segment: control 1, control 2, end */
	private final List<float[]> cubics = new ArrayList<float[]>();

	public void setStartPoint(PointF start) {
		this.start = start;
	}

	public void addCubic(float x1, float y1, float x2, float y2, float x3, float y3) {
		cubics.add(new float[] { x1, y1, x2, y2, x3, y3 });
	}

	int getCubicCount() {
		return cubics.size();
	}

	/** @return all points as x, y pairs: the start, then the points of each segment */
	float[] getPoints() {
		float[] points = new float[2 + cubics.size() * 6];
		points[0] = start.x;
		points[1] = start.y;
		for (int i = 0; i < cubics.size(); i++) {
			System.arraycopy(cubics.get(i), 0, points, 2 + i * 6, 6);
		}
		return points;
	}

	/** Replaces all points by the given ones (same layout as {@link #getPoints()}). */
	void setPoints(float[] points) {
		start = new PointF(points[0], points[1]);
		for (int i = 0; i < cubics.size(); i++) {
			System.arraycopy(points, 2 + i * 6, cubics.get(i), 0, 6);
		}
	}

	/** Adds the outline to the path; filling closes it. */
	void addTo(IPath path) {
		path.moveTo(start.x, start.y);
		for (float[] c : cubics) {
			path.cubicTo(c[0], c[1], c[2], c[3], c[4], c[5]);
		}
	}
}
