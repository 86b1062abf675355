/*
 * Builds a path from move, absolute and relative line, and cubic segments, for ICanvas.drawPath.
 */
package com.brilaro.wdg;

public interface IPath {


	void moveTo(float x, float y);

	void lineTo(float x, float y);

	void rLineTo(float dx, float dy);

	void cubicTo(float controlx, float controly, float controlx2,
				 float controly2, float y1, float y2);

	IGraphics getGraphics();
}
