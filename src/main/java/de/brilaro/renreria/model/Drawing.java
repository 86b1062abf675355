package de.brilaro.renreria.model;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IXfermode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A vector drawing: strokes in drawing order, in the coordinates of a reference size. Eraser
 * strokes clear what lies below them.
 */
public class Drawing {
	private static final int FORMAT_VERSION = 1;

	private ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	/** size the coordinates refer to; 0 until the drawing is first shown */
	private int width;
	private int height;

	public void addStroke(Stroke stroke) {
		strokes.add(stroke);
	}

	/** @return the live list of strokes */
	public ArrayList<Stroke> getStrokes() {
		return strokes;
	}

	public void setStrokes(ArrayList<Stroke> strokes) {
		this.strokes = strokes;
	}

	public boolean isEmpty() {
		return strokes.isEmpty();
	}

	/**
	 * Scales all strokes from the current reference size to the given one, which becomes the new
	 * reference size; the first call only sets it.
	 */
	public void rescale(int newWidth, int newHeight) {
		if (width > 0 && height > 0 && newWidth > 0 && newHeight > 0 && (width != newWidth || height != newHeight)) {
			final float sx = newWidth / (float) width;
			final float sy = newHeight / (float) height;
			for (Curve curve : curves()) {
				float[] points = curve.getPoints();
				for (int i = 0; i < points.length; i += 2) {
					points[i] *= sx;
					points[i + 1] *= sy;
				}
				curve.setPoints(points);
			}
		}
		if (newWidth > 0 && newHeight > 0) {
			width = newWidth;
			height = newHeight;
		}
	}

	/** Maps all points by the matrix. */
	public void applyMatrix(IMatrix matrix) {
		for (Curve curve : curves()) {
			float[] points = curve.getPoints();
			matrix.mapPoints(points);
			curve.setPoints(points);
		}
	}

	private List<Curve> curves() {
		List<Curve> result = new ArrayList<Curve>();
		for (Stroke stroke : strokes) {
			result.addAll(stroke.curves());
		}
		return result;
	}

	/** Fills the outline of every stroke with its pen color; eraser strokes clear instead. */
	public void draw(ICanvas canvas) {
		final IGraphics graphics = canvas.getGraphics();
		for (Stroke stroke : strokes) {
			final IPath path = graphics.createPath();
			for (Curve curve : stroke.curves()) {
				curve.addTo(path);
			}
			final IPaint paint = graphics.createPaint();
			paint.setAntiAlias(true);
			paint.setStyle(IPaint.Style.FILL);
			if (stroke.pen().isEraser()) {
				paint.setXfermode(graphics.createXfermode(IXfermode.Mode.CLEAR));
			} else {
				paint.setColor(stroke.pen().getColor());
			}
			canvas.drawPath(path, paint);
		}
	}

	/** Writes the drawing in the binary vector format read by {@link #readFromStream(InputStream)}. */
	public void writeToStream(OutputStream outputStream) throws IOException {
		final DataOutputStream out = new DataOutputStream(outputStream);
		out.writeInt(FORMAT_VERSION);
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(strokes.size());
		for (Stroke stroke : strokes) {
			final PenSettings pen = stroke.pen();
			out.writeInt(pen.getColor());
			out.writeFloat(pen.getWidth());
			out.writeBoolean(pen.isVariableWidth());
			out.writeBoolean(pen.isEraser());
			out.writeInt(stroke.curves().size());
			for (Curve curve : stroke.curves()) {
				out.writeInt(curve.getCubicCount());
				for (float value : curve.getPoints()) {
					out.writeFloat(value);
				}
			}
		}
		out.flush();
	}

	/** Replaces the strokes by those read from the stream. */
	public void readFromStream(InputStream inputStream) throws IOException {
		final DataInputStream in = new DataInputStream(inputStream);
		final int version = in.readInt();
		if (version != FORMAT_VERSION) {
			throw new IOException("unknown drawing format version " + version);
		}
		final int w = in.readInt();
		final int h = in.readInt();
		final int strokeCount = in.readInt();
		final ArrayList<Stroke> read = new ArrayList<Stroke>(strokeCount);
		for (int s = 0; s < strokeCount; s++) {
			final PenSettings pen = new PenSettings();
			pen.setColor(in.readInt());
			pen.setWidth(in.readFloat());
			pen.setVariableWidth(in.readBoolean());
			pen.setEraser(in.readBoolean());
			final int curveCount = in.readInt();
			final List<Curve> curves = new ArrayList<Curve>(curveCount);
			for (int c = 0; c < curveCount; c++) {
				final int cubicCount = in.readInt();
				final Curve curve = new Curve();
				for (int i = 0; i < cubicCount; i++) {
					curve.addCubic(0, 0, 0, 0, 0, 0);
				}
				final float[] points = new float[2 + cubicCount * 6];
				for (int i = 0; i < points.length; i++) {
					points[i] = in.readFloat();
				}
				curve.setPoints(points);
				curves.add(curve);
			}
			read.add(new Stroke(pen, curves));
		}
		this.width = w;
		this.height = h;
		this.strokes = read;
	}
}
