/*
 * Declares the drawing surface contract: transform state (rotate, scale, translate, concat, set or
 * get an IMatrix), clipping, and draw calls for paths, rectangles, arcs, colors, text, lines and
 * bitmaps, each styled by an IPaint. IGraphics.createCanvas builds one over an IBitmap. Through
 * IWDGObject it reports its IGraphics and can be destroyed.
 */
package com.brilaro.wdg;

public interface ICanvas extends IWDGObject {

	int save();

	void rotate(float degrees);

	/**
	 * Same rotation as above, but about the pivot (px, py) instead of the origin.
	 */
	void rotate(float degrees, float px, float py);

	void scale(float sx, float sy);

	void scale(float sx, float sy, float px, float py);

	void translate(float dx, float dy);

	void concat(IMatrix matrix);

	void setMatrix(IMatrix matrix);

	IMatrix getMatrix();

	void restore();

	void clipRect(float left, float top, float right, float bottom);

	void clipRect(RectF rect);

	/**
	 * The IRegion.Op chooses how this rectangle combines with the current clip; the other clipRect
	 * overloads take no Op.
	 */
	void clipRect(float left, float top, float right, float bottom,
			IRegion.Op op);

	void drawPath(IPath path, IPaint paint);

	void drawRoundRect(float left, float top, float right, float bottom,
			float rx, float ry, IPaint paint);

	void drawRoundRect(RectF rect, float rx, float ry, IPaint paint);

	void drawRect(float left, float top, float right, float bottom,
			IPaint paint);

	void drawRect(final RectF rect, IPaint paint);

	void drawRect(final Rect rect, IPaint paint);

	void drawArc(RectF oval, float startAngle, float sweepAngle,
			boolean useCenter, IPaint paint);

	void drawColor(int color);

	void drawColor(int color, IXfermode.Mode mode);

	void drawText(String text, float x, float y, IPaint paint);

	void drawLine(float startX, float startY, float stopX, float stopY,
			IPaint paint);

	void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint);

	/**
	 * Places the bitmap through an IMatrix instead of a left/top offset or source and destination
	 * rectangles.
	 */
	void drawBitmap(IBitmap bitmap, IMatrix m, IPaint paint);

	void drawBitmap(IBitmap bitmap, Rect src, Rect dst, IPaint paint);

	/**
	 * it must respect the antialiasing and filtering from paint.
	 */
	void drawBitmap(IBitmap bitmap, Rect src, RectF dst, IPaint paint);

}
