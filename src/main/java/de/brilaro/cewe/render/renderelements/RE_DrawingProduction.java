package de.brilaro.cewe.render.renderelements;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IMatrix;

import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.renreria.model.Drawing;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;

/**
 * Renders a hand drawing for production (the export), in one pass and without caches: the strokes
 * of the drawing file, mapped into the drawing element by its drawing matrix, at the given scale.
 */
public class RE_DrawingProduction {

	/**
	 * Draws the drawing into the canvas. The canvas state is saved first and left for the caller
	 * to restore. The lead object's placement is already part of the drawing matrix; it is taken so
	 * the call names what the drawing belongs to, and an empty drawing or one without a lead draws
	 * nothing.
	 *
	 * @throws Exception when the drawing file cannot be read
	 */
	public void render(ICanvas canvas, RDrawing drawing, float scale, RObject lead, DataSourcePool pool) throws Exception {
		canvas.save();
		if (drawing.isEmpty() || lead == null) {
			return;
		}
		final Drawing strokes = new Drawing();
		Result<Drawing, DSErr> read = DS.read(pool, drawing.getFile(), in -> {
			strokes.readFromStream(in);
			return Result.ok(strokes);
		});
		read.getOrThrow(err -> err.asException());

		float[] values = new float[9];
		drawing.getDrawingMatrix(values);
		IMatrix matrix = canvas.getGraphics().createMatrix();
		matrix.setValues(values);
		canvas.scale(scale, scale);
		canvas.concat(matrix);
		strokes.draw(canvas);
	}
}
