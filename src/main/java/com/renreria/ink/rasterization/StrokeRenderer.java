package com.renreria.ink.rasterization;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.FloatBuffer;

/**
 * Renders the stroke being drawn into a layer of its own: the path points as round capped
 * segments, the preliminary part in a separate layer that each new preliminary part replaces.
 * The area changed since the last blend is tracked.
 */
public class StrokeRenderer {
	private final int stride;
	private final Layer strokeLayer;
	private final Layer prelimLayer;
	private StrokePaint strokePaint;
	private final RectF updatedArea = new RectF();
	private final RectF prelimArea = new RectF();
	private float lastX = Float.NaN;
	private float lastY;
	private float lastWidth;
	private boolean disposed;

	public StrokeRenderer(InkCanvas canvas, StrokePaint paint, int stride, int width, int height) {
		this.strokePaint = paint;
		this.stride = stride;
		this.strokeLayer = canvas.createLayer(width, height);
		this.prelimLayer = canvas.createLayer(width, height);
	}

	public void setStrokePaint(StrokePaint paint) {
		this.strokePaint = paint;
	}

	/** Starts a new stroke. */
	public void reset() {
		strokeLayer.getBitmap().eraseColor(0);
		prelimLayer.getBitmap().eraseColor(0);
		updatedArea.setEmpty();
		prelimArea.setEmpty();
		lastX = Float.NaN;
	}

	private Paint paint(float width) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(strokePaint.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(Float.isNaN(strokePaint.getWidth()) ? width : strokePaint.getWidth());
		return paint;
	}

	private void segment(Canvas target, RectF area, float x0, float y0, float x1, float y1, float width) {
		Paint paint = paint(width);
		target.drawLine(x0, y0, x1, y1, paint);
		float r = paint.getStrokeWidth() / 2f + 1f;
		area.union(Math.min(x0, x1) - r, Math.min(y0, y1) - r, Math.max(x0, x1) + r, Math.max(y0, y1) + r);
	}

	/**
	 * Draws size floats of path points from offset on; a stroke continues from its last drawn
	 * point.
	 */
	public void drawPoints(FloatBuffer points, int offset, int size, boolean endStroke) {
		Canvas target = new Canvas(strokeLayer.getBitmap());
		for (int i = offset; i + stride <= offset + size; i += stride) {
			float x = points.get(i);
			float y = points.get(i + 1);
			float w = stride > 2 ? points.get(i + 2) : 1f;
			if (Float.isNaN(lastX)) {
				segment(target, updatedArea, x, y, x, y, w);
			} else {
				segment(target, updatedArea, lastX, lastY, x, y, (lastWidth + w) / 2f);
			}
			lastX = x;
			lastY = y;
			lastWidth = w;
		}
		if (endStroke) {
			lastX = Float.NaN;
		}
	}

	/** Replaces the preliminary part by size floats of points from offset on. */
	public void drawPrelimPoints(FloatBuffer points, int offset, int size) {
		prelimLayer.getBitmap().eraseColor(0);
		updatedArea.union(prelimArea);
		prelimArea.setEmpty();
		Canvas target = new Canvas(prelimLayer.getBitmap());
		float px = lastX;
		float py = lastY;
		float pw = lastWidth;
		for (int i = offset; i + stride <= offset + size; i += stride) {
			float x = points.get(i);
			float y = points.get(i + 1);
			float w = stride > 2 ? points.get(i + 2) : 1f;
			if (!Float.isNaN(px)) {
				segment(target, prelimArea, px, py, x, y, (pw + w) / 2f);
			}
			px = x;
			py = y;
			pw = w;
		}
		updatedArea.union(prelimArea);
	}

	/** @return the area changed since the last blend of the updated area */
	public RectF getStrokeUpdatedArea() {
		return new RectF(updatedArea);
	}

	/** Blends the changed area of the stroke into the layer. */
	public void blendStrokeUpdatedArea(Layer layer, BlendMode mode) {
		if (!updatedArea.isEmpty()) {
			blend(layer, mode, updatedArea);
		}
		updatedArea.setEmpty();
	}

	/** Blends the whole stroke into the layer. */
	public void blendStroke(Layer layer, BlendMode mode) {
		blend(layer, mode, null);
		updatedArea.setEmpty();
	}

	private void blend(Layer layer, BlendMode mode, RectF area) {
		Canvas target = new Canvas(layer.getBitmap());
		if (area != null) {
			target.clipRect(InkCanvas.toRect(area));
		}
		Paint paint = InkCanvas.paintFor(mode);
		target.drawBitmap(strokeLayer.getBitmap(), 0, 0, paint);
		target.drawBitmap(prelimLayer.getBitmap(), 0, 0, paint);
	}

	public void dispose() {
		strokeLayer.dispose();
		prelimLayer.dispose();
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}
}
