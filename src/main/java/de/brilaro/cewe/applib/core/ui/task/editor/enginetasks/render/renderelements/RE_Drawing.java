/*
 * Renders a vector drawing that is tied to a lead area, which is either an image area or an HTML
 * area, and clips it to that area's box. doPrepare reads the drawing from its file through the
 * data-source pool. createResScaledCache then paints it into a reference-counted bitmap cache laid
 * out in the lead's content space. The renderClipped, renderPreview and drawPlaceholderLoading
 * paths each take a reference on that cache, map it back through the drawing, lead-area and inner
 * matrices, and release the reference when done. A separate high-res path paints the vector
 * drawing straight into a buffer and blits it with the same clip. The cache field is swapped and
 * read under this object's monitor.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Matrix;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.ImageInfo;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.bitmap.BitmapLookAndFeel;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.ppm.PPMRDrawing;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.UtilMath;
import de.brilaro.renreria.model.Drawing;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourcePool;

/**
 * Render element for an RDrawing whose visible part is bounded by its lead area. With no lead
 * area, preparing and the high-res paths do nothing, and placeholder drawing draws nothing.
 */
public class RE_Drawing extends AbsRenderElement<RDrawing> {

	/**
	 * Pool used to read the drawing file and the lead image's header info.
	 */
	private final DataSourcePool mVFSPool;

	/**
	 * Three points as x,y pairs: the origin, (100,0) and (0,100). Mapping them through a matrix
	 * captures its translation, scale and rotation in six numbers.
	 */
	private static float[] unitPixel = new float[] { 0, 0, 100, 0, 0, 100 };

	/**
	 * Extra clip margin in lead-box units, in the order left, top, right, bottom. It is read as
	 * -[0], -[1], w+[2], h+[3] by every clipRect call here.
	 */
	private static int[] ClippingBorders = new int[] { 2, 2, 2, 2 };

	/**
	 * Parsed vector drawing. It is null until doPrepare has read the file, and the high-res paths
	 * skip drawing while it is null.
	 */
	private Drawing mDrawing;

	/**
	 * The unitPixel points mapped through the model lead-area matrix at the end of each doPrepare.
	 */
	private float[] mCurrentPoly = new float[6];

	/**
	 * The lead area entangled with this drawing. It is set in the constructor and recomputed by
	 * updateRenderObject.
	 */
	private Area mLeadArea;

	/**
	 * Set by setCurrentRenderMode. Only calls whose overlay argument matches this flag draw in
	 * renderClipped.
	 */
	private boolean mRenderAsOverlay = false;

	/**
	 * Placeholder stroke width in screen pixels. drawPlaceholderLoading divides it by the canvas
	 * scale.
	 */
	private int mPaintPlaceholderLoadingStrokeWidth = 1;

	private PRE_Cewe mRenderEngine;

	public RE_Drawing(IGraphics graphics, ImageCache cache, RDrawing drawing, DataSourcePool vfsPool, Area leadArea,
			ImageCache overlayCache, PRE_Cewe rEngine) {
		super(graphics, cache, drawing, vfsPool);
		this.mVFSPool = vfsPool;
		this.mLeadArea = leadArea;
		this.mRenderEngine = rEngine;
	}

	/**
	 * Looks up the engine's render element for the lead area's id. The result is null when there
	 * is no lead area or the engine holds no element for it.
	 */
	IRenderElement getLeadElement(){
		if (mLeadArea == null){
			return null;
		}
		return mRenderEngine.getRenderElement(mLeadArea.getId());
	}

	@Override
	protected void doDestroy() {
		// Drops only this element's reference to the cache. A renderer still holding one keeps the
		// bitmap alive until its own delRef.
		super.doDestroy();
		unrefDrawingCache();
	}

	/**
	 * Result = lead outer matrix × inner, so points go through inner first and then the area's
	 * outer placement.
	 */
	private Matrix getCombinedLeadAreaMatrix(Matrix inner) {
		Matrix m = AreaHelper.getOuterMatrix(mLeadArea);
		m.preConcat(inner);
		return m;
	}

	// rotates the clipping borders along with the rotation of the area
	private static int[] getClippingBorders(Area area) {
		// Turns the rotation into a clockwise angle in [0,360). For example, a rotation of 90
		// gives -90, then 270, which selects the last branch. A rotation of -30 gives 30, which
		// selects the first branch.
		float rotation = -(area.getRotation() % 360);
		if (rotation < 0) {
			rotation += 360;
		}

		// Each 90° sector around the four axes shifts the border array one step. Because every
		// entry is 2, all four branches currently return {2,2,2,2}.
		if (rotation < 45 || rotation >= 315) {
			return new int[] { ClippingBorders[0], ClippingBorders[1], ClippingBorders[2], ClippingBorders[3] };
		}
		if (rotation < 135) {
			return new int[] { ClippingBorders[3], ClippingBorders[0], ClippingBorders[1], ClippingBorders[2] };
		}
		if (rotation < 225) {
			return new int[] { ClippingBorders[2], ClippingBorders[3], ClippingBorders[0], ClippingBorders[1] };
		}
		return new int[] { ClippingBorders[1], ClippingBorders[2], ClippingBorders[3], ClippingBorders[0] };
	}

	/**
	 * The 16-float buffer is filled by getImageMatrix, and setValues reads only its first nine
	 * entries.
	 */
	private Matrix computeLeadAreaMatrix() {
		Matrix m = new Matrix();
		float[] tmp = new float[16];
		mLeadArea.getAbstraction(AreaImage.class).getImageMatrix(tmp);
		m.setValues(tmp);
		return getCombinedLeadAreaMatrix(m);
	}

	@Override
	public void updateRenderObject(RDrawing renderObject) {
		// The preparation lock is held while the object and lead area are replaced, so a
		// preparation does not run against a half-updated pair.
		lockPreparation();
		try {
			super.updateRenderObject(renderObject);

			PPMRDrawing drawing = (PPMRDrawing) renderObject;
			// The cast requires the render object to be a PPMRDrawing. The lead becomes the first
			// area entangled with the drawing's area, or null if there is none.
			mLeadArea = AreaHelper.CreateWithoutProject().getFirstEntangledArea(drawing.getArea());
		} finally {
			unlockPreparation();
		}
	}

	@Override
	protected void setCurrentRenderMode(RenderMode mode) {
		 if (mode == RenderMode.RENDER_AS_OVERLAY){
			 mRenderAsOverlay = true;
		 } else{
			 mRenderAsOverlay = false; // STUPID ASSUMPTION!!! in renderClipped we referenced this flag assuming it was false if NONE was given
		 }
	}

	@Override
	protected boolean drawPlaceholderLoading(ICanvas canvas, float scale) {
		if (mLeadArea == null) {
			return false;
		}

		if (mLeadArea != null && this.getLeadElement() != null
				&& ((AbsRenderElement) this.getLeadElement()).mForceDrawEmptyPlaceholder) {
			return false;
		}

		RDrawing drawing = getObject();
		if (drawing == null) {
			return false;
		}

		DrawingCacheData d = referenceDrawingCache();
		if (d != null) {
			try {
				// The low-res key covers only the file and the lead image reference, not geometry.
				// So a cache from an earlier layout still matches here.
				if (d.updateKey.equals(generateLowResUpdateKey())) {
					// Undoes the caller's scale so that renderClipped, which applies scale itself,
					// ends at the caller's scale. It also shifts by one pixel.
					canvas.translate(-1, -1);
					float inverseScale = 1.0f / scale;
					canvas.scale(inverseScale, inverseScale);
					renderClipped(canvas, scale, 255, false, mRenderAsOverlay);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				d.delRef();
			}
		}
		canvas.save();
		IPaint paint = createPaintPlaceholderLoading();
		// Dividing by scale keeps the outline one screen pixel wide after the canvas scale is
		// applied.
		paint.setStrokeWidth(mPaintPlaceholderLoadingStrokeWidth / scale);

		// Drawing matrix then model lead-area matrix, so the rectangle below is in lead-box units.
		canvas.concat(getDrawingMatrix(false));
		canvas.concat(getLeadAreaMatrix(false));

		canvas.drawRect(0, 0, mLeadArea.getWidth(), mLeadArea.getHeight(), paint);
		canvas.drawLine(0, 0, mLeadArea.getWidth(), mLeadArea.getHeight(), paint);
		canvas.drawLine(0, mLeadArea.getHeight(), mLeadArea.getWidth(), 0, paint);
		canvas.restore();

		return false;
	}

	@Override
	protected void renderAsOverlay(ICanvas canvas, float scale) throws Exception {
		renderClipped(canvas, scale, 120, false, true);
	}

	@Override
	public float getPreviewAspectRatio() {
		IRenderElement leadElement = getLeadElement();

		if (leadElement != null) {
			return ((AbsRenderElement) leadElement).getPreviewAspectRatio();
		}

		return 1;
	}

	/**
	 * Same transform as getAndroidDrawingMatrix, copied value by value into an engine matrix.
	 */
	protected IMatrix getDrawingMatrix(boolean withInnerMatrix) {
		float[] m1 = new float[9];
		getAndroidDrawingMatrix(withInnerMatrix).getValues(m1);
		IMatrix matrix = mGraphics.createMatrix();
		matrix.setValues(m1);
		return matrix;
	}

	/**
	 * Maps the lead's inner content space into this drawing's local space. The points pass through
	 * three steps: the lead inner matrix, then the lead outer matrix, then the inverse of the
	 * drawing's outer matrix.
	 */
	protected Matrix getAndroidDrawingMatrix(boolean withInnerMatrix) {
		Matrix von_gedrehter_Img_zu_ANDROID = new Matrix();

		// With no lead area this returns identity.
		if (mLeadArea == null) {
			return von_gedrehter_Img_zu_ANDROID;
		}

		Matrix drawIn_gedrehter_Img = getOuterMatrix(mLeadArea, withInnerMatrix);

		if (mLeadArea.hasAbstraction(AreaImage.class)) {
			RE_Image leadElement = (RE_Image) getLeadElement();

			float[] tmp = new float[9];
			// withInnerMatrix selects the live element's inner matrix when that element exists.
			// Otherwise the area model's matrix is used.
			if (leadElement != null && withInnerMatrix) {
				leadElement.getInnerImageMatrix(tmp);
			} else {
				mLeadArea.getAbstraction(AreaImage.class).getImageMatrix(tmp);
			}

			von_gedrehter_Img_zu_ANDROID.setValues(tmp);
		} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
			float[] tmp = new float[9];
			RE_Html leadElement = (RE_Html) getLeadElement();
			if (leadElement != null && withInnerMatrix) {
				leadElement.getInnerMatrix(tmp);
			} else {
				mLeadArea.getAbstraction(AreaHtml.class).getInnerMatrix(tmp);
			}

			von_gedrehter_Img_zu_ANDROID.setValues(tmp);
		}

		Matrix von_ANDROID_zu_gedrehter_Img = new Matrix();
		// Inverts the drawing's own outer placement, so the result ends in drawing-local
		// coordinates.
		getOuterMatrix(getObject()).invert(von_ANDROID_zu_gedrehter_Img);

		Matrix m = new Matrix();
		// Each preConcat applies before what is already there, so the last matrix added here is
		// the first one applied to a point.
		m.preConcat(von_ANDROID_zu_gedrehter_Img);
		m.preConcat(drawIn_gedrehter_Img);
		m.preConcat(von_gedrehter_Img_zu_ANDROID);

		return m;
	}

	/**
	 * Translates to the rounded left/top and rotates about the center. For example, width 101
	 * rounds to 101 and halves by integer division to 50. A null object yields identity.
	 */
	public Matrix getOuterMatrix(RObject obj) {
		if (obj == null) {
			return new Matrix();
		}

		Matrix m = new Matrix();
		m.preTranslate(round(obj.getLeft()), round(obj.getTop()));

		int w2 = round(obj.getWidth()) / 2;
		int h2 = round(obj.getHeight()) / 2;
		m.preTranslate(w2, h2);
		m.preRotate(obj.getRotation());
		m.preTranslate(-w2, -h2);

		return m;
	}

	/**
	 * When withInnerMatrix is true and the engine has an element for the area, that element's
	 * current geometry is used. Otherwise the area model's stored left, top, size and rotation are
	 * used.
	 */
	public Matrix getOuterMatrix(Area area, boolean withInnerMatrix) {
		if (area == null) {
			return new Matrix();
		}

		AbsRenderElement rel = null;
		if (withInnerMatrix){
			rel = (AbsRenderElement) mRenderEngine.getRenderElement(area.getId());
		}

		Matrix m = new Matrix();

		if (rel != null) {
			m.preTranslate(round(rel.getLeft()), round(rel.getTop()));

			int w2 = round(rel.getWidth()) / 2;
			int h2 = round(rel.getHeight()) / 2;
			m.preTranslate(w2, h2);
			m.preRotate(rel.getRotation());
			m.preTranslate(-w2, -h2);
		} else {
			m.preTranslate(round(area.getLeft()), round(area.getTop()));

			int w2 = round(area.getWidth()) / 2;
			int h2 = round(area.getHeight()) / 2;
			m.preTranslate(w2, h2);
			m.preRotate(area.getRotation());
			m.preTranslate(-w2, -h2);
		}

		return m;
	}

	IMatrix getLeadAreaMatrix(boolean ignoreInnerMatrix) {

		Matrix von_gezeichnetem_Drawing_zu_ANDROID = getAndroidDrawingMatrix(ignoreInnerMatrix);
		Matrix von_angezeigtem_Img_zu_DrawingPage = getOuterMatrix(getObject());
		Matrix von_redlem_BoundingBoxBild_zu_angzeigtem_Img = getOuterMatrix(mLeadArea, ignoreInnerMatrix);

		// The product inverse(androidDrawing) × inverse(drawing outer) × lead outer is accumulated
		// in doubles with row-major multiplication.
		double[] von_Drawing_zu_Lead = new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

		Matrix padd = new Matrix();

		// Inverting in place overwrites the source matrices. Both are freshly built by the calls
		// above, so nothing shared is changed.
		von_gezeichnetem_Drawing_zu_ANDROID.invert(von_gezeichnetem_Drawing_zu_ANDROID);
		von_angezeigtem_Img_zu_DrawingPage.invert(von_angezeigtem_Img_zu_DrawingPage);
		matrixMultD(von_Drawing_zu_Lead, von_gezeichnetem_Drawing_zu_ANDROID);
		matrixMultD(von_Drawing_zu_Lead, von_angezeigtem_Img_zu_DrawingPage);
		matrixMultD(von_Drawing_zu_Lead, von_redlem_BoundingBoxBild_zu_angzeigtem_Img);

		padd.preConcat(von_gezeichnetem_Drawing_zu_ANDROID);
		padd.preConcat(von_angezeigtem_Img_zu_DrawingPage);
		padd.preConcat(von_redlem_BoundingBoxBild_zu_angzeigtem_Img);

		float[] tmp = new float[9];
		padd.getValues(tmp);
		IMatrix m = mGraphics.createMatrix();
		// Overwrites tmp with the double-precision product, and that product is what the returned
		// matrix gets.
		matrixDF(von_Drawing_zu_Lead, tmp);
		m.setValues(tmp);

		return m;
	}

	/**
	 * One prepared rendering of the drawing, shared between the element and any renderer that took
	 * a reference. Its contents are freed when the count reaches zero.
	 */
	static class DrawingCacheData {
		IBitmap resScaledBitmap;
		/**
		 * The margins are extra space around the lead content, present only when there is no lead
		 * image info. The scale is bitmap pixels per lead-content unit.
		 */
		float overlayMarginX, overlayMarginY, resScaledBitmapScale;
		int refWidth, refHeight;
		int leadImageWidth, leadImageHeight;
		IMatrix leadAreaMatrix, invLeadAreaMatrix, drawingMatrix, invDrawingMatrix;
		Area leadArea;
		IMatrix leadInnerMatrix;
		/**
		 * Low-res key of the file and lead image this cache was built for. drawPlaceholderLoading
		 * compares against it.
		 */
		String updateKey;

		/**
		 * The overlay canvas spans twice the lead size, so each margin is half the lead size.
		 */
		static float overlaySizeRatio = 2.0f;

		int refCount = 0;

		DrawingCacheData() {
			overlayMarginX = overlayMarginY = 0.0f;
			refWidth = refHeight = 0;
			leadImageWidth = leadImageHeight = -1;
			refCount = 0;
		}

		/**
		 * Frees the bitmap and clears the matrices. A scale of -1 marks the data as no longer
		 * usable.
		 */
		void destroy() {
			if (resScaledBitmap != null)
				resScaledBitmap.destroy();
			resScaledBitmap = null;
			resScaledBitmapScale = -1.0f;
			invDrawingMatrix = drawingMatrix = invLeadAreaMatrix = leadAreaMatrix = null;
			updateKey = null;
		}

		synchronized void addRef() {
			refCount++;
		}

		/**
		 * Destroys the data when the count drops to zero or below, and returns the remaining
		 * count.
		 */
		synchronized int delRef() {
			refCount--;
			if (refCount <= 0)
				destroy();
			return refCount;
		}
	}

	/**
	 * Holds one reference of its own while set. It is replaced and read only under this object's
	 * monitor.
	 */
	DrawingCacheData mDrawingCache; //synced by this

	/**
	 * Every non-null result must be paired with exactly one delRef, or the bitmap is never freed.
	 */
	synchronized DrawingCacheData referenceDrawingCache() {
		if (mDrawingCache != null) {
			mDrawingCache.addRef();
		}
		return mDrawingCache;
	}

	/**
	 * Clears the field only when its own reference was the last one.
	 */
	synchronized void unrefDrawingCache() {
		if (mDrawingCache != null) {
			int refs = mDrawingCache.delRef();
			if (refs <= 0)
				mDrawingCache = null;
		}
	}

	/**
	 * Padding in lead units added around content in both the cache bitmap and the high-res buffer.
	 * Every blit offsets by it.
	 */
	private static final int HIGHRES_BORDER = 100;

	@Override
	protected void renderClipped(ICanvas canvas, float scale, int alpha) throws Exception {
		renderClipped(canvas, scale, alpha, false, false);
	}

	@Override
	public void renderPreview(ICanvas canvas, float width, float height, boolean fit_inside_area) {
		AbsRenderElement leadRE = (AbsRenderElement) getLeadElement();
		if (leadRE == null)
			return;

		// The reference is released right after the bitmap is copied out. The copy is drawn
		// afterwards without the cache.
		DrawingCacheData d = referenceDrawingCache();
		if (d != null && d.resScaledBitmap != null) {
			float w = d.refWidth;
			float h = d.refHeight;

			IBitmap croppedTempCacheBitmap;
			try {
				// The crop covers refWidth × refHeight: the lead image's rotated pixel size, or
				// the lead area size.
				croppedTempCacheBitmap = canvas.getGraphics().createBitmap((int) w, (int) h);

				ICanvas cacheCanvas = croppedTempCacheBitmap.getGraphics().createCanvas(croppedTempCacheBitmap);

				IPaint paint = canvas.getGraphics().createPaint();
				paint.setAntiAlias(true);

				// Scaling by 1/scale and shifting by border plus margin puts lead-content origin
				// at (0,0) of the crop.
				cacheCanvas.scale(1.0f / d.resScaledBitmapScale, 1.0f / d.resScaledBitmapScale);

				cacheCanvas.drawBitmap(d.resScaledBitmap, -HIGHRES_BORDER - d.overlayMarginX,
						-HIGHRES_BORDER - d.overlayMarginY, paint);
			} finally {
				d.delRef();
			}
			canvas.save();

			float scaleFactor;
			// When fit_inside_area is true, UtilMath.fitOutside is used, and when it is false,
			// UtilMath.fitInside is used.
			if (fit_inside_area)
				scaleFactor = UtilMath.fitOutside((int) leadRE.getWidth(), (int) leadRE.getHeight(), (int) width,
						(int) height);
			else
				scaleFactor = UtilMath.fitInside((int) leadRE.getWidth(), (int) leadRE.getHeight(), (int) width,
						(int) height);

			canvas.scale(scaleFactor, scaleFactor);

			if (mLeadArea.hasAbstraction(AreaImage.class))
				canvas.translate(leadRE.getWidth() / 2.0f * scaleFactor - width / 2.0f,
						leadRE.getHeight() / 2.0f * scaleFactor - height / 2.0f);

			if (mLeadArea.hasAbstraction(AreaImage.class)) {
				AreaImage a = mLeadArea.getAbstraction(AreaImage.class);
				if (!a.isEmpty()) {
					float[] tmp = new float[9];
					a.getImageMatrix(tmp);
					IMatrix dif = canvas.getGraphics().createMatrix();
					dif.setValues(tmp);
					canvas.concat(dif);
				}
			}

			canvas.drawBitmap(croppedTempCacheBitmap, 0, 0, null);

			canvas.restore();
		}
	}

	/**
	 * Returns lead × inverse(cached), which undoes the inner matrix the cache was built with and
	 * applies the current one. If nothing changed, the result is identity.
	 */
	protected IMatrix unitMappingDifferenceMatrix(IMatrix inv_cached_lead, IMatrix lead) {
		IMatrix concat = inv_cached_lead.getGraphics().createMatrix();
		concat.set(inv_cached_lead);
		concat.postConcat(lead);
		return concat;
	}

	protected void renderClipped(ICanvas canvas, float scale, int alpha, boolean forceBitmap, boolean render_as_overlay)
			throws Exception {
		// Returns when this pass's mode does not match the element's mode, so each of the two
		// passes draws in only one mode.
		if (render_as_overlay != mRenderAsOverlay) {
			return;
		}

		DrawingCacheData d = referenceDrawingCache();
		if (d != null && d.resScaledBitmap != null) {
			if (mLeadArea != null) {
				AbsRenderElement leadRE = (AbsRenderElement) this.getLeadElement();
				// When the lead forces an empty placeholder, nothing is drawn. The reference is
				// released here because the finally below is not reached.
				if (leadRE != null && leadRE.mForceDrawEmptyPlaceholder) {
					d.delRef();
					return;
				}
			}

			try {
				canvas.save();
				canvas.scale(scale, scale);

				IPaint paint = canvas.getGraphics().createPaint();
				paint.setAntiAlias(true);

				// forceBitmap uses the matrices stored in the cache. Otherwise the matrices are
				// recomputed from live element geometry.
				IMatrix von_nativeBildPixel_zu_angezeigterGroesseZusammengesetztalsDrawing = forceBitmap ? d.drawingMatrix
						: getDrawingMatrix(!forceBitmap);
				IMatrix von = von_nativeBildPixel_zu_angezeigterGroesseZusammengesetztalsDrawing;

				IMatrix inv = mGraphics.createMatrix();
				von_nativeBildPixel_zu_angezeigterGroesseZusammengesetztalsDrawing.invert(inv);

				IMatrix von_gezeichnetes_Bild_zu_nativem_Bild = forceBitmap ? d.leadAreaMatrix : getLeadAreaMatrix(!forceBitmap);

				canvas.concat(von_nativeBildPixel_zu_angezeigterGroesseZusammengesetztalsDrawing);

				IMatrix leadAreaMatrix = getLeadAreaMatrix(!forceBitmap);

				// With forceBitmap the clip below uses the current model lead matrix. After
				// clipping, that matrix is undone and the cached one is applied, so the bitmap
				// keeps its cached placement.
				if (forceBitmap) {
					canvas.concat(leadAreaMatrix);
				} else {
					canvas.concat(von_gezeichnetes_Bild_zu_nativem_Bild);
				}


				// Clip size comes from the lead element's size. When that is zero, the area
				// model's size is used.
				int[] clips = getClippingBorders(mLeadArea);
				float w, h, leadW;
				w = h = leadW = 0;
				IRenderElement leadElement = getLeadElement();

				if (leadElement != null) {
					if (mLeadArea.hasAbstraction(AreaImage.class) && getLeadElement() != null) {
						RE_Image image = (RE_Image) leadElement;
						w = image.getWidth();
						h = image.getHeight();
						leadW = w;
						if (!image.isEmpty()) {
							Dimension imgDimensions = image.getOrigImageDimensions();
							if (imgDimensions != null) {
								leadW = imgDimensions.getWidth();
							} else if (d.leadImageWidth >= 0) {
								leadW = d.leadImageWidth;
							}
						}
					} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
						RE_Html image = (RE_Html) leadElement;
						w = image.getWidth();
						h = image.getHeight();
						leadW = w;
					} else {
						// Each entangled lead kind needs its own size and inner-matrix branch in
						// this method.
						throw new NotYetImplementedException("You added some new kind of entangled areas and didn't update this code :(");
					}
				}

				if (leadW == 0) {
					w = mLeadArea.getWidth();
					h = mLeadArea.getHeight();
				}

				if (!render_as_overlay) {
					// A normal pass keeps only the lead box. An overlay pass keeps only what lies
					// outside it.
					canvas.clipRect(-clips[0], -clips[1], w + clips[2], h + clips[3]);
				} else
					canvas.clipRect(-clips[0], -clips[1], w + clips[2], h + clips[3],
							IRegion.Op.DIFFERENCE);

				if (forceBitmap) { //means concat the inverse
					leadAreaMatrix.invert(leadAreaMatrix);
					canvas.concat(leadAreaMatrix);
					canvas.concat(von_gezeichnetes_Bild_zu_nativem_Bild);
				}

				// A non-empty image was baked with its inverse image matrix, so the current one is
				// applied in full. Empty images and HTML leads were baked without it, so only the
				// change since caching is applied.
				if (mLeadArea.hasAbstraction(AreaImage.class)) {
					AreaImage a = mLeadArea.getAbstraction(AreaImage.class);
					RE_Image re = (RE_Image) mRenderEngine.getRenderElement(mLeadArea.getId());
					float[] tmp = new float[9];
					if (re == null) {
						a.getImageMatrix(tmp);
					} else {
						re.getInnerImageMatrix(tmp);
					}
					IMatrix iidm = mGraphics.createMatrix();
					iidm.setValues(tmp);
					if (!a.isEmpty())
						canvas.concat(iidm);
					else {
						if (d.leadInnerMatrix != null) {
							IMatrix concat = unitMappingDifferenceMatrix(d.leadInnerMatrix, iidm);
							canvas.concat(concat);
						}
					}
				} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
					AreaHtml a = mLeadArea.getAbstraction(AreaHtml.class);
					RE_Html re = (RE_Html) mRenderEngine.getRenderElement(mLeadArea.getId());

					float[] tmp = new float[9];
					if (re == null) {
						a.getInnerMatrix(tmp);
					} else {
						re.getInnerMatrix(tmp);
					}

					IMatrix iidm = mGraphics.createMatrix();
					iidm.setValues(tmp);
					if (d.leadInnerMatrix != null) {
						IMatrix concat = unitMappingDifferenceMatrix(d.leadInnerMatrix, iidm);
						canvas.concat(concat);
					}
				}

				// Turns bitmap pixels back into lead-content units.
				float bitmapScale = 1.0f / d.resScaledBitmapScale;
				canvas.scale(bitmapScale, bitmapScale);
                // The passed alpha is replaced here: 120 in overlay mode, otherwise the element's
                // own alpha. Paint alpha is set only below 255.
                if (render_as_overlay || mRenderAsOverlay) {
					alpha = 120;
				} else {
					alpha = getAlpha();
				}
				if(alpha < 255) {
					paint.setAlpha(alpha);
				}
                // Shifts so that bitmap pixel (border+margin) lands on the lead-content origin.
                canvas.translate(-d.overlayMarginX - HIGHRES_BORDER, -d.overlayMarginY - HIGHRES_BORDER);
                canvas.drawBitmap(d.resScaledBitmap, 0, 0, paint);

				// Second overlay pass. It rebuilds the same transform stack with a normal
				// intersecting clip, so the part inside the lead box is drawn at the element's
				// alpha over the faint copy.
				if (render_as_overlay) {
					IPaint paint2 = canvas.getGraphics().createPaint();
					paint2.setAntiAlias(true);
					canvas.restore();
					canvas.save();
					canvas.scale(scale, scale);
					canvas.concat(von);


					IMatrix leadAreaMatrix2 = getLeadAreaMatrix(!forceBitmap);
					if (forceBitmap) {
						canvas.concat(leadAreaMatrix2);
					} else {
						canvas.concat(von_gezeichnetes_Bild_zu_nativem_Bild);
					}
					canvas.clipRect(-clips[0], -clips[1], w + clips[2],
							h + clips[3]);
					if (forceBitmap) { //means concat the inverse
						leadAreaMatrix2.invert(leadAreaMatrix2);
						canvas.concat(leadAreaMatrix2);
						canvas.concat(von_gezeichnetes_Bild_zu_nativem_Bild);
					}
					if (mLeadArea.hasAbstraction(AreaImage.class)) {
						AreaImage a = mLeadArea.getAbstraction(AreaImage.class);
						RE_Image re = (RE_Image) mRenderEngine.getRenderElement(mLeadArea.getId());
						float[] tmp = new float[9];
						if (re == null) {
							a.getImageMatrix(tmp);
						} else {
							re.getInnerImageMatrix(tmp);
						}
						IMatrix iidm = mGraphics.createMatrix();
						iidm.setValues(tmp);
						if (!a.isEmpty())
							canvas.concat(iidm);
						else {
							if (d.leadInnerMatrix != null) {
								IMatrix concat = unitMappingDifferenceMatrix(d.leadInnerMatrix, iidm);
								canvas.concat(concat);
							}
						}
					} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
						AreaHtml a = mLeadArea.getAbstraction(AreaHtml.class);
						RE_Html re = (RE_Html) mRenderEngine.getRenderElement(mLeadArea.getId());
						float[] tmp = new float[9];
						if (re == null) {
							a.getInnerMatrix(tmp);
						} else {
							re.getInnerMatrix(tmp);
						}
						IMatrix iidm = mGraphics.createMatrix();
						iidm.setValues(tmp);
						if (d.leadInnerMatrix != null) {
							IMatrix concat = unitMappingDifferenceMatrix(d.leadInnerMatrix, iidm);
							canvas.concat(concat);
						}
					}
					paint2.setAlpha(getAlpha());
					canvas.scale(bitmapScale, bitmapScale);
					canvas.translate(-d.overlayMarginX - HIGHRES_BORDER, -d.overlayMarginY - HIGHRES_BORDER);
					canvas.drawBitmap(d.resScaledBitmap, 0, 0, paint2);
				}
			} finally {
				// Balances the first save, since the overlay branch's restore/save pair leaves one
				// save open. It also releases the cache reference on every path, including
				// exceptions.
				canvas.restore();
				d.delRef();
			}
		}
	}

	@Override
	protected Integer getPrepareKey(boolean isPreview, float previewSize) {
		// A null file hashes as the string "none", so the key can still be built before a file is
		// set.
		int file = getObject().getFile() != null ? getObject().getFile().toString().hashCode() : "none".hashCode();
		int piped = 1369 + file;

		// When there is no lead area, a fixed constant replaces the lead id hash.
		int obj = 112 * piped + (mLeadArea != null ? mLeadArea.getId().hashCode() : 287454020);

		if (mDrawing != null) {
			obj = obj * 37 + 1;
		}

		if (mLeadArea != null) {
			if (mLeadArea.hasAbstraction(AreaImage.class)) {
				if (mLeadArea.getAbstraction(AreaImage.class).isEmpty()) {
					obj = 101 * obj + 19 * (int) mLeadArea.getWidth() + 17 * (int) mLeadArea.getHeight();

					float[] tmp = new float[9];
					mLeadArea.getAbstraction(AreaImage.class).getImageMatrix(tmp);

					for (float aTmp : tmp) {
						obj = obj * 11 + 3 * Float.floatToIntBits(aTmp);
					}
				} else {
					obj = 137 * obj + 117 + 17 * mLeadArea.getAbstraction(AreaImage.class).getImage().toString().hashCode();
				}
			} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
				obj = 101 * obj + 19 * (int) mLeadArea.getWidth() + 17 * (int) mLeadArea.getHeight();

				float[] tmp = new float[9];
				mLeadArea.getAbstraction(AreaHtml.class).getInnerMatrix(tmp);

				for (float aTmp : tmp) {
					obj = obj * 11 + 3 * Float.floatToIntBits(aTmp);
				}
			}
		}

		return obj;
	}

	@Override
	protected int getRenderKey() {
		int key = getPrepareKey(isAnimationRunning(), 0);
		float[] x = new float[6];

		IMatrix m = getLeadAreaMatrix(true);
		m.mapPoints(x, unitPixel);

		for (int i = 0; i < x.length; i++) {
			// The arithmetic right shift by 7 drops low bits of the running key before each
			// coordinate is mixed in.
			key = (key * 101 >> 7) + (int) x[i] * 13 + 7;
		}

		if (mLeadArea != null) {
			key = (int) ((int) (key + 11 * mLeadArea.getWidth()) + 17 * mLeadArea.getHeight());
			// For HTML leads the drawing's own matrix bits are also mixed in.
			if (mLeadArea.hasAbstraction(AreaHtml.class)) {
				float[] tmp = new float[9];
				getObject().getDrawingMatrix(tmp);

				for (float aTmp : tmp) {
					key = key * 11 + 3 * Float.floatToIntBits(aTmp);
				}
			}
		}

		return key;
	}

	private String generateLowResUpdateKey() {
		// Only the file and a non-empty lead image contribute. For an empty image or HTML lead, le
		// stays at its initial constant, so the key depends on the file alone.
		int le = 1127253;
		int fi = getObject().getFile().toString().hashCode();

		if (mLeadArea != null) {
			if (mLeadArea.hasAbstraction(AreaImage.class)) {
				AreaImage a = mLeadArea.getAbstraction(AreaImage.class);
				if (!a.isEmpty()) {
					le = 0x113355 ^ a.getImage().toString().hashCode();
				}
			} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
				AreaHtml a = mLeadArea.getAbstraction(AreaHtml.class);
			}
		}

		return "" + (fi * 13 + le * 11);
	}

	@Override
	public final void doPrepare(ResScalePinned res, boolean justScale) throws Exception {
		if (mLeadArea == null) {
			return;
		}

		String updateKey = generateLowResUpdateKey();

		DrawingCacheData newDrawingCache = null;
		synchronized (this) {
			newDrawingCache = mDrawingCache;
		}

		RDrawing obj = getObject();
		mDrawing = new Drawing();
		// Locking on the file object serializes reads of that file between elements sharing it.
		synchronized (obj.getFile()) {
			Result ret = DS.read(mVFSPool, obj.getFile(), is -> {
				try {
					mDrawing.readFromStream(is);
				} catch (Exception e) {
					return Result.err(DSErr.auto(e));
				}
				return Result.none();
			});

			// Read or parse failures surface as an Exception wrapping the data-source error. In
			// that case the old cache stays in place.
			if (!ret.isOk()) {
				throw new Exception(((DSErr) ret.getErr()).asException());
			}

			newDrawingCache = createResScaledCache(res.get());
			newDrawingCache.updateKey = updateKey;

			// now swap:
			synchronized (this) {
				// Releases the field's reference to the old cache, stores the new cache, and takes
				// the field's own reference on the new one. The new cache's count starts at zero,
				// so this makes it one.
				unrefDrawingCache();
				mDrawingCache = newDrawingCache;
				referenceDrawingCache();

				IMatrix m = getLeadAreaMatrix(false);
				m.mapPoints(mCurrentPoly, unitPixel);
			}
		}
	}

	ImageInfo getLeadImageInfo(){
		// Header info of the lead image, decoded through Skia. The result is null for HTML leads
		// and for empty image leads.
		if (! mLeadArea.hasAbstraction(AreaImage.class))
			return null;
		AreaImage ai = mLeadArea.getAbstraction(AreaImage.class);
		if (ai.isEmpty())
			return null;

		return UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), mVFSPool, ai.getImage(),
				new BitmapLookAndFeel.LoadFlag[0]).get();
	}

	protected DrawingCacheData createResScaledCache(float basicScale) {
		// Bitmap size is chosen so the lead's longer side fits getMaxResPinned. The basicScale
		// parameter takes no part in sizing.
		DrawingCacheData dtmp = new DrawingCacheData();

		ImageInfo leadImageInfo = getLeadImageInfo();

		float scaleX, scaleY;

		int maxResPinned = getMaxResPinned().get();

		if (leadImageInfo != null) {
			dtmp.leadImageWidth = leadImageInfo.getRotatedSize().getWidth();
			dtmp.leadImageHeight = leadImageInfo.getRotatedSize().getHeight();
			scaleX = 1.0f * maxResPinned / dtmp.leadImageWidth;
			scaleY = 1.0f * maxResPinned / dtmp.leadImageHeight;
		} else {
			scaleX =  1.0f * maxResPinned / mLeadArea.getWidth();
			scaleY =  1.0f * maxResPinned / mLeadArea.getHeight();
		}

		// Example: a 4000×3000 image with a max of 2000 gives scaleX 0.5 and scaleY 0.667. The
		// scale becomes 0.5, so the lead content is 2000×1500.
		float scale = Math.min(scaleX, scaleY);

		int scaledWidthLead, scaledHeightLead;
		if (leadImageInfo != null) {
			scaledWidthLead = dtmp.refWidth = leadImageInfo.getRotatedSize().getWidth();
			scaledHeightLead = dtmp.refHeight = leadImageInfo.getRotatedSize().getHeight();

			// The compound assignment truncates to int. For example, 1999 × 0.5 gives 999.
			scaledWidthLead *= scale;
			scaledHeightLead *= scale;
		} else {
			scaledWidthLead = dtmp.refWidth = (int) mLeadArea.getWidth();
			scaledHeightLead = dtmp.refHeight = (int) mLeadArea.getHeight();
			scaledWidthLead *= scale;
			scaledHeightLead *= scale;
		}

		float overlayMarginX = 0.0f;
		float overlayMarginY = 0.0f;

		// Margins exist only without image info, half the scaled lead size, and at least 128.
		// Example: area 200×100 at scale 10 gives 2000×1000, with margins 1000 and 500.
		if (leadImageInfo == null) {
			float overlayWidth = scaledWidthLead * DrawingCacheData.overlaySizeRatio;
			overlayMarginX = (overlayWidth - scaledWidthLead) / 2.0f;
		}

		if (leadImageInfo == null) {
			float overlayHeight = scaledHeightLead * DrawingCacheData.overlaySizeRatio;
			overlayMarginY = (overlayHeight - scaledHeightLead) / 2.0f;
		}

		if (leadImageInfo == null) {
			if (overlayMarginX < 128)
				overlayMarginX = 128;
			if (overlayMarginY < 128)
				overlayMarginY = 128;
		}

		int[] clippingBrothers = getClippingBorders(mLeadArea);

		// Example continued: a 4200×2200 bitmap, that is content plus two margins plus two
		// 100-unit borders per axis.
		IBitmap cacheBitmap = mGraphics.createBitmap(scaledWidthLead + (int) (overlayMarginX * 2.0f) + HIGHRES_BORDER * 2,
				scaledHeightLead + (int) (overlayMarginY * 2.0f) + HIGHRES_BORDER * 2);
		dtmp.resScaledBitmap = cacheBitmap;

		ICanvas cacheCanvas = cacheBitmap.getGraphics().createCanvas(cacheBitmap);

		// Margin, border and scale are applied first. Then the inverse inner and lead matrices
		// take drawing-local coordinates into lead-content space.
		IMatrix m = cacheCanvas.getGraphics().createMatrix();
		m.setTranslate(overlayMarginX, overlayMarginY);
		cacheCanvas.concat(m);

		cacheCanvas.translate(HIGHRES_BORDER, HIGHRES_BORDER);
		cacheCanvas.scale(scale, scale);

		if (mLeadArea.hasAbstraction(AreaImage.class)) {
			AreaImage a = mLeadArea.getAbstraction(AreaImage.class);
			float[] tmp = new float[9];
			a.getImageMatrix(tmp);

			IRenderElement leadRe = getLeadElement();

			IMatrix leadImageMatrix = mGraphics.createMatrix();
			leadImageMatrix.setValues(tmp);
			leadImageMatrix.invert(leadImageMatrix);
			// Only a non-empty image bakes its inverse image matrix into the bitmap. renderClipped
			// relies on this when it picks between the full matrix and the difference matrix.
			if (!a.isEmpty()) {
				cacheCanvas.concat(leadImageMatrix);
			}

			// Stored inverted, so unitMappingDifferenceMatrix can undo it later.
			dtmp.leadInnerMatrix = leadImageMatrix;
		} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
			{
				AreaHtml a = mLeadArea.getAbstraction(AreaHtml.class);
				float[] tmp = new float[9];
				a.getInnerMatrix(tmp);

				IMatrix leadHtmlMatrix = mGraphics.createMatrix();
				leadHtmlMatrix.setValues(tmp);
				leadHtmlMatrix.invert(leadHtmlMatrix);
				dtmp.leadInnerMatrix = leadHtmlMatrix;
			}
		}

		IMatrix inverse = getLeadAreaMatrix(false);
		inverse.invert(inverse);
		cacheCanvas.concat(inverse);

		mDrawing.draw(cacheCanvas);
		// Matrices as of build time, used by renderClipped when forceBitmap is set.
		dtmp.overlayMarginX = overlayMarginX;
		dtmp.overlayMarginY = overlayMarginY;
		dtmp.resScaledBitmapScale = scale;
		dtmp.leadAreaMatrix = getLeadAreaMatrix(false);
		dtmp.invLeadAreaMatrix = mGraphics.createMatrix();
		dtmp.leadAreaMatrix.invert(dtmp.invLeadAreaMatrix);
		dtmp.drawingMatrix = getDrawingMatrix(false);
		dtmp.invDrawingMatrix = mGraphics.createMatrix();
		dtmp.drawingMatrix.invert(dtmp.invDrawingMatrix);
		dtmp.leadArea = mLeadArea;
		return dtmp;
	}

	@Override
	protected boolean isHighResNeededSpecific(ResScaleHighRes res) {
		if (this.mLeadArea!=null)
			return true;
		if (mDrawing == null)
			return false;

		return getMaxResPinned().get() < Math.max(res.get() * getWidth(), res.get() * getHeight());
	}

	@Override
	protected IBitmap createHighResBuffer(HighRes highRes, ResScaleHighRes res) {
		float scale = res.get();
		int[] clippingBrothers = getClippingBorders(mLeadArea);

		IRenderElement leadElement = getLeadElement();
		int w = 0;
		int h = 0;

		if (leadElement != null) {
			if (leadElement instanceof RE_Image) {
				RE_Image img = (RE_Image) leadElement;
				w = (int) img.getWidth();
				h = (int) img.getHeight();
			} else if (leadElement instanceof RE_Html) {
				RE_Html x = (RE_Html) leadElement;
				w = (int) x.getWidth();
				h = (int) x.getHeight();
			} else {
				throw new NotYetImplementedException("This code must be updated");
			}
		}

		if (w == 0) {
			w = (int) mLeadArea.getWidth();
			h = (int) mLeadArea.getHeight();
		}

		return highRes.createBuffer((int) (res.get() * (w + 2 * HIGHRES_BORDER)),
				(int) (res.get() * (h + 2 * HIGHRES_BORDER)), res);

	}

	@Override
	protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes usedRes) throws Exception {
		if (mLeadArea == null) {
			return;
		}
		if (mDrawing == null) {
			return;
		}

		canvas.save();

		canvas.scale(usedRes.get(), usedRes.get());

		int[] clippingBrothers = getClippingBorders(mLeadArea);

		canvas.translate(HIGHRES_BORDER, HIGHRES_BORDER);
		IMatrix inverse = canvas.getGraphics().createMatrix();
		inverse.set(getLeadAreaMatrix(true));
		inverse.invert(inverse);
		canvas.concat(inverse);
		mDrawing.draw(canvas);

		canvas.restore();
	}

	/**
	 * acc = acc × mult, with both treated as row-major 3×3 matrices. Results are written into a
	 * temporary first, because every entry reads the old acc.
	 */
	protected void matrixMultD(double[] acc, IMatrix mult) {
		float[] l = new float[9];
		mult.getValues(l);

		double[] acc2 = new double[9];
		acc2[0] = acc[0] * l[0] + acc[1] * l[3] + acc[2] * l[6];
		acc2[1] = acc[0] * l[1] + acc[1] * l[4] + acc[2] * l[7];
		acc2[2] = acc[0] * l[2] + acc[1] * l[5] + acc[2] * l[8];
		acc2[3] = acc[3] * l[0] + acc[4] * l[3] + acc[5] * l[6];
		acc2[4] = acc[3] * l[1] + acc[4] * l[4] + acc[5] * l[7];
		acc2[5] = acc[3] * l[2] + acc[4] * l[5] + acc[5] * l[8];
		acc2[6] = acc[6] * l[0] + acc[7] * l[3] + acc[8] * l[6];
		acc2[7] = acc[6] * l[1] + acc[7] * l[4] + acc[8] * l[7];
		acc2[8] = acc[6] * l[2] + acc[7] * l[5] + acc[8] * l[8];

		for (int i = 0; i < 9; i++) {
			acc[i] = acc2[i];
		}
	}

	/**
	 * Same product as the IMatrix overload, for Android matrices.
	 */
	protected void matrixMultD(double[] acc, Matrix mult) {
		float[] l = new float[9];
		mult.getValues(l);

		double[] acc2 = new double[9];
		acc2[0] = acc[0] * l[0] + acc[1] * l[3] + acc[2] * l[6];
		acc2[1] = acc[0] * l[1] + acc[1] * l[4] + acc[2] * l[7];
		acc2[2] = acc[0] * l[2] + acc[1] * l[5] + acc[2] * l[8];
		acc2[3] = acc[3] * l[0] + acc[4] * l[3] + acc[5] * l[6];
		acc2[4] = acc[3] * l[1] + acc[4] * l[4] + acc[5] * l[7];
		acc2[5] = acc[3] * l[2] + acc[4] * l[5] + acc[5] * l[8];
		acc2[6] = acc[6] * l[0] + acc[7] * l[3] + acc[8] * l[6];
		acc2[7] = acc[6] * l[1] + acc[7] * l[4] + acc[8] * l[7];
		acc2[8] = acc[6] * l[2] + acc[7] * l[5] + acc[8] * l[8];

		for (int i = 0; i < 9; i++) {
			acc[i] = acc2[i];
		}
	}

	/**
	 * Copies the doubles in det into the floats in from.
	 */
	protected void matrixDF(double[] det, float[] from) {
		for (int i = 0; i < 9; i++) {
			from[i] = (float) det[i];
		}
	}

	/**
	 * Copies the floats in from into det as doubles.
	 */
	protected void matrixFD(double[] det, float[] from) {
		for (int i = 0; i < 9; i++) {
			det[i] = from[i];
		}
	}

	@Override
	protected void renderClippedHighResBitmap(ICanvas canvas, float canvasScale, IBitmap bitmap,
			IPaint paint) {
		if (mLeadArea == null) {
			return;
		}

		if (mRenderAsOverlay){
			return;
		}

		if (mLeadArea != null) {
			AbsRenderElement leadRE = (AbsRenderElement) this.getLeadElement();
			if (leadRE != null && leadRE.mForceDrawEmptyPlaceholder) {
				return;
			}
		}

		canvas.save();
		double[] acc = new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

		IMatrix matrix = canvas.getMatrix();
		float[] canvasMatrix = new float[9];
		matrix.getValues(canvasMatrix);

		// The drawing and live lead matrices are combined in doubles before being applied as one
		// float matrix.
		matrixMultD(acc, getDrawingMatrix(true));
		matrixMultD(acc, getLeadAreaMatrix(true));

		float[] concater = new float[9];
		matrixDF(acc, concater);

		IMatrix concat = canvas.getGraphics().createMatrix();
		concat.setValues(concater);
		canvas.concat(concat);

		int[] clips = getClippingBorders(mLeadArea);

		float w, h;
		w = h = 0;

		if (getLeadElement() != null) {
			if (mLeadArea.hasAbstraction(AreaImage.class)) {
				RE_Image image = (RE_Image) mRenderEngine.getRenderElement(mLeadArea.getId());
				w = image.getWidth();
				h = image.getHeight();
			} else if (mLeadArea.hasAbstraction(AreaHtml.class)) {
				RE_Html image = (RE_Html) mRenderEngine.getRenderElement(mLeadArea.getId());
				w = image.getWidth();
				h = image.getHeight();
			} else {
				throw new NotYetImplementedException("This code needs to be updated");
			}
		}

		// A non-positive element size falls back to the area model's size.
		if (w <= 0) {
			w = mLeadArea.getWidth();
			h = mLeadArea.getHeight();
		}

		canvas.clipRect(-clips[0], -clips[1], round(w) + clips[2], round(h) + clips[3]);
		float inverseCanvasScale = 1.0f / canvasScale;
		// Undoes canvas scale so that buffer pixels can be scaled directly.
		canvas.scale(inverseCanvasScale, inverseCanvasScale);

		// The caller's paint already carries the element's alpha.
		if (paint == null) {
			paint = canvas.getGraphics().createPaint();
		}

		paint.setFilterBitmap(true);

		// Buffer pixels per lead unit. For a buffer built at the same scale, for example 1000
		// pixels, scale 2 and w 300, this gives (500 − 200) / 300 = 1, so bitmapScale is 1.
		float renderScaleX = (bitmap.getWidth() / canvasScale - HIGHRES_BORDER * 2) / w;
		float bitmapScale = 1.0f / renderScaleX;
		canvas.scale(bitmapScale, bitmapScale);
		// Shifts back by the buffer's border, which is border × canvasScale pixels wide.
		float x = -HIGHRES_BORDER * canvasScale;
		canvas.translate(x, x);
		canvas.drawBitmap(bitmap, 0, 0, paint);

		canvas.restore();

	}

	public Area getLeadArea() {
		return mLeadArea;
	}

	@Override
	protected float getVisibleWidth() {
		if (mLeadArea != null) {
			return mLeadArea.getWidth();
		}

		return 1.0f;
	}

	@Override
	protected float getVisibleHeight() {
		if (mLeadArea != null) {
			return mLeadArea.getHeight();
		}

		return 1.0f;
	}

	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float previewScale, float previewWidth, float previewHeight) {
	}

	@Override
	protected void drawPlaceholderError(ICanvas canvas, float previewScale) {
	}

	@Override
	protected void drawBorder(ICanvas canvas, float canvasScale) {
		IRenderElement leadElement = getLeadElement();
		if (leadElement == null || !(leadElement instanceof AbsRenderElement)) {
			return;
		}

		AbsRenderElement re = (AbsRenderElement) leadElement;

		IMatrix lead = AndroidGraphics.getInstance().convertMatrix(getOuterMatrix(mLeadArea, true));

		Matrix m = getOuterMatrix(getObject());
		m.invert(m);

		canvas.save();
		try {
			canvas.concat(AndroidGraphics.getInstance().convertMatrix(m));
			canvas.concat(lead);

			re.drawBorder(canvas, canvasScale);
		} finally {
			canvas.restore();
		}
	}

	@Override
	public void addClipRect(ICanvas canvas, IRegion.Op op) {

	}

	@Override
	public boolean isRenderBufferTransparent() {
		return true;
	}

	@Override
	protected boolean shouldDoPrepareAsUpdate() {
		return false;
	}
}
