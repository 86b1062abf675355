package de.brilaro.renreria.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A stroke: the outline curves of a drawn path and the pen it was drawn with. */
public class Stroke {
	private final PenSettings pen;
	private final List<Curve> curves;

	public Stroke(PenSettings pen, Collection<Curve> curves) {
		this.pen = pen;
		this.curves = new ArrayList<Curve>(curves);
	}

	public PenSettings pen() {
		return pen;
	}

	List<Curve> curves() {
		return curves;
	}
}
