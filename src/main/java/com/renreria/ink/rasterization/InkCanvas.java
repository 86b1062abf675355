package com.renreria.ink.rasterization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.renreria.ink.rendering.EGLRenderingContext.EGLConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes ink layers in memory. A canvas created for a surface texture shows its view layer
 * there on {@link #invalidate()}.
 */
public class InkCanvas {
	private final Surface surface;
	private final List<Layer> layers = new ArrayList<Layer>();
	private Layer viewLayer;
	private Layer target;
	private Rect clip;
	private boolean disposed;

	private InkCanvas(Surface surface) {
		this.surface = surface;
	}

	/** @return a canvas whose view layer is shown by the caller's own surface */
	public static InkCanvas create() {
		return new InkCanvas(null);
	}

	/** @return a canvas that shows its view layer on the surface texture */
	public static InkCanvas create(SurfaceTexture surfaceTexture, EGLConfiguration configuration) {
		return new InkCanvas(new Surface(surfaceTexture));
	}

	public Layer createLayer(int width, int height) {
		Layer layer = new Layer(width, height);
		layers.add(layer);
		return layer;
	}

	/** @return the layer that is shown */
	public Layer createViewLayer(int width, int height) {
		viewLayer = createLayer(width, height);
		return viewLayer;
	}

	public void setTarget(Layer layer) {
		target = layer;
		clip = null;
	}

	/** Sets the target; drawing changes only the given area of it. */
	public void setTarget(Layer layer, RectF area) {
		target = layer;
		clip = area == null ? null : toRect(area);
	}

	static Rect toRect(RectF area) {
		Rect r = new Rect();
		area.roundOut(r);
		return r;
	}

	static Paint paintFor(BlendMode mode) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		switch (mode) {
			case BLENDMODE_OVERWRITE:
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				break;
			case BLENDMODE_ERASE:
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				break;
			default:
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		}
		return paint;
	}

	private Canvas targetCanvas() {
		if (target == null) {
			throw new IllegalStateException("no target layer");
		}
		Canvas canvas = new Canvas(target.getBitmap());
		if (clip != null) {
			canvas.clipRect(clip);
		}
		return canvas;
	}

	/** Draws the layer onto the target. */
	public void drawLayer(Layer layer, BlendMode mode) {
		targetCanvas().drawBitmap(layer.getBitmap(), 0, 0, paintFor(mode));
	}

	public void clearLayer(Layer layer, int color) {
		layer.getBitmap().eraseColor(color);
	}

	public void clearLayer(Layer layer, RectF area, int color) {
		Canvas canvas = new Canvas(layer.getBitmap());
		canvas.clipRect(toRect(area));
		canvas.drawColor(color, PorterDuff.Mode.SRC);
	}

	/** Replaces the layer by the bitmap scaled to the layer's size. */
	public void loadBitmap(Layer layer, Bitmap bitmap, int filter, int wrap) {
		Canvas canvas = new Canvas(layer.getBitmap());
		canvas.drawColor(0, PorterDuff.Mode.SRC);
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, layer.getWidth(), layer.getHeight()),
			paintFor(BlendMode.BLENDMODE_OVERWRITE));
	}

	/** Copies the width x height pixels at (srcX, srcY) of the bitmap to (dstX, dstY) of the layer. */
	public void writePixels(Layer layer, Bitmap bitmap, int srcX, int srcY, int dstX, int dstY, int width, int height) {
		Canvas canvas = new Canvas(layer.getBitmap());
		canvas.drawBitmap(bitmap, new Rect(srcX, srcY, srcX + width, srcY + height), new Rect(dstX, dstY, dstX + width, dstY + height),
			paintFor(BlendMode.BLENDMODE_OVERWRITE));
	}

	/** Shows the view layer on the surface, if there is one. */
	public void invalidate() {
		if (surface == null || viewLayer == null || !surface.isValid()) {
			return;
		}
		Canvas canvas = surface.lockCanvas(null);
		try {
			canvas.drawBitmap(viewLayer.getBitmap(), 0, 0, paintFor(BlendMode.BLENDMODE_OVERWRITE));
		} finally {
			surface.unlockCanvasAndPost(canvas);
		}
	}

	public void dispose() {
		for (Layer layer : layers) {
			layer.dispose();
		}
		layers.clear();
		if (surface != null) {
			surface.release();
		}
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}
}
