package com.renreria.ink.boundary;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The outline of a path: closed contours, each a list of cubic Bezier segments given as four
 * points (start, control 1, control 2, end).
 */
public class Boundary implements Iterable<List<PointF[]>> {
	private final List<List<PointF[]>> contours = new ArrayList<List<PointF[]>>();

	void addContour(List<PointF[]> contour) {
		contours.add(Collections.unmodifiableList(contour));
	}

	@Override
	public Iterator<List<PointF[]>> iterator() {
		return Collections.unmodifiableList(contours).iterator();
	}
}
