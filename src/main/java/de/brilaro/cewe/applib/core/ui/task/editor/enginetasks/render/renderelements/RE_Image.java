/*
 * Renders one image area of a page. For a filled area it loads the image at a size bounded by the
 * pinned or high-res limit, and falls back to a low-definition copy or a stored preview when
 * loading fails. It then runs the area's filter effects on the bitmap in place, applies an
 * optional SVG clip mask, and draws the result through the inner image matrix. Empty areas get a
 * placeholder, masked when the area has a clip mask; a loading area gets a wireframe and a
 * progress circle. An effect-preview mode keeps a second filter stack and bitmap and draws a split
 * view of the original and the previewed effect. Prepare and render keys hash the file, the
 * effects, the matrix and the mask, so cached output changes whenever any of them does.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.Gravity;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IColorMatrixColorFilter;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IXfermode;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.SubBitmapIntrinsics;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.filter.FilterCreatesAlpha;
import com.brilaro.wdg.filter.FilterSettings;
import com.brilaro.wdg.filter.FilterStack;
import com.brilaro.wdg.filter.ImageFilterFactory;
import com.brilaro.wdg.filter.ScaledBitmapSettings;
import com.brilaro.wdg.filter.SubBitmapIntrinsicSettings;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreview;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.FloatArray;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.ppm.AreaSubType;
import de.brilaro.cewe.ppm.PPMRImage;
import de.brilaro.cewe.ppm.PPMRObject;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.render.model.RImage;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaDecoration;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.EffectType;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.AndroidPaint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import std.Result;
import std.datasource.DS;
import std.datasource.DSHandle;
import std.datasource.DTO;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;

@SuppressWarnings("ResultOfMethodCallIgnored") public class RE_Image extends AbsRenderElementPinned<RImage>
{
	static final boolean DEBUG = false;

	/**
	 * only "threadcount-many" threads can apply clip masks at the same time
	 */
	static Semaphore sClipMaskSemaphore = new Semaphore(2);

	/**
	 * A border's width is in mm, and the area's units are tenths of mm: the order's file gets the width times ten (UtilBorder)
	 */
	private static final float UNITS_PER_MM = 10;
	/**
	 * Source of image sizes, decoded bitmaps, file resolution and the data-source pool used for
	 * transparency, mask and error checks.
	 */
	private final ImageController mImageController;
	/**
	 * File path seen by the last non-empty doPrepare; when it changes, the cached transparency is
	 * reset and the effect stack is dropped, and while it matches, shouldDoPrepareAsUpdate returns
	 * true.
	 */
	private String mLastFilePath;
	/**
	 * Effect index limit in force. When non-null, the full render passes it as the end of the
	 * effect range starting at 0, and the preview stack runs only the effect at this index; null
	 * means all effects are applied.
	 */
	private Integer mApplyEffectUpTo;
	/**
	 * Effect-only part of the prepare key; getPrepareKey rebuilds it from scratch on every call
	 * for a filled area.
	 */
	private Integer mEffectsKey;
	/**
	 * Pending value for mApplyEffectUpTo, moved over and cleared at the next doPrepare. A null
	 * holder means nothing is pending; a holder whose val is null means the next prepare switches
	 * back to all effects. While anything is pending, applyEffectsIfAvailable runs no effects.
	 */
	private RefInt mApplyEffectUpToNext;
	/**
	 * Bitmap holding the previewed effect; volatile so the render path reads the newest one.
	 * Replacing it destroys the old bitmap.
	 */
	private volatile IBitmap mEffectPreviewBitmapToRender;
	/**
	 * Guards the preview stack, the preview settings and the swap of the preview bitmap;
	 * reentrant, because updateEffectPreview takes it again while already holding it.
	 */
	private ReentrantLock mEffectPreviewStackLock = new ReentrantLock(false);
	/**
	 * Guards mEffectStack while it is created, run or destroyed.
	 */
	private ReentrantLock mEffectStackLock = new ReentrantLock(false);
	private List<FilterSettings> mEffectPreviewSettings;
	/**
	 * Fraction of the image that shows the effect preview in renderClipped; it is hashed into the
	 * render key only when buffering is needed.
	 */
	private float mEffectPreviewSplitPos = 0.5f;
	/**
	 * How an entangled empty area behaves: MODE_NONE draws nothing, MODE_DRAW leaves the canvas
	 * alone, and any other mode clips the area out of the canvas.
	 */
	private IRenderElement.DrawOnTopMode mDrawingOnTop = IRenderElement.DrawOnTopMode.MODE_NONE;
	private FilterStack mEffectPreviewStack;
	private FilterStack mEffectStack;
	/**
	 * Cached result of isRenderBufferTransparent; null means it must be worked out again.
	 */
	private Boolean mIsTransparent;
	/**
	 * Rotated size of the source image, or the full size recorded by a preview. While it is null,
	 * drawBitmapIntoCanvas draws nothing and no high-res render is requested.
	 */
	private Dimension mOrigBmpSize;
	private ImagePreviews mImagePreviews;
	/**
	 * True when the pinned bitmap came from a low-definition copy or a stored preview instead of
	 * the full image.
	 */
	private boolean mUsingPreview = false;
	/**
	 * Reused buffer for the object's inner matrix when computing animation targets.
	 */
	private float[] mAnimInnerMatrix = new float[9];
	/**
	 * Inner matrix the swap animation starts from; null lets computeAnimationFrame fill it lazily
	 * from the swap holder.
	 */
	private float[] mAnimInnerMatrixPrevElem;
	/**
	 * Spins from 0 to 360 on the main thread; its animated fraction serves as progress when the
	 * real load progress is unknown.
	 */
	private ValueAnimator mAnimRotLoadingCircle = ValueAnimator.ofFloat(0f, 360f);
	/**
	 * Set to the area only when the area is marked as entangled; empty placeholders then draw
	 * nothing or clip instead of drawing.
	 */
	private Area mEntangledArea = null;
	private final IBitmap mPlaceholderImage;
	private URILoadProgressProvider mUriLoadProgressProvider;
	private CWProject<? extends ProjectDocument> mProject;
	/**
	 * Keeps the parsed mask SVG, keyed by mask id, and the two paints reused between clip-mask
	 * calls of this element.
	 */
	ClipmaskBuffer mMaskBuffer = new ClipmaskBuffer();
	private boolean mExpensiveEffectsEnabled = true;
	private int mPaintPlaceholderLoadingStrokeWidth;
	/**
	 * Reference-counted masked placeholder for empty areas with a clip mask; read it only through
	 * refMaskedEmptyPlaceholder and replace it only through setMaskedEmptyPlaceholder.
	 */
	MaskedBitmap mMaskedEmptyPlaceholder;
	private AreaHelper mAreaHelper;


	public RE_Image(IGraphics graphics,
			ImageCache imageCacheHighRes,
			ImageCache imageCacheScaled,
			RImage o,
			ImageController imageController,
			IBitmap placeholderImage,
			URILoadProgressProvider uriLoadProgressProvider,
			CWProject<? extends ProjectDocument> project,
			ImagePreviews imagePreviews)
	{
		// The data-source pool handed to the base class comes from the image controller, which
		// therefore must not be null.
		super(graphics, imageCacheHighRes, o, imageCacheScaled, imageController.getDSPool());
		mImagePreviews = imagePreviews;
		mImageController = imageController;
		mPlaceholderImage = placeholderImage;
		mUriLoadProgressProvider = uriLoadProgressProvider;
		mProject = project;
		mPaintPlaceholderLoadingStrokeWidth = 1;
		mAreaHelper = AreaHelper.CreateWithProject(project);
		// Reads the entangled state now, so the first draw of an empty placeholder already knows
		// whether to skip or clip.
		getEntangledAreas();
	}

	/**
	 * Resets mEntangledArea, then sets it to the object's area when the area's entangled marker
	 * set has at least one entry. The parent document is locked while its markers are read. Any
	 * exception, such as an object that is not a PPMRObject, leaves the field null.
	 */
	void getEntangledAreas()
	{
		mEntangledArea = null;
		try
		{
			synchronized (((PPMRObject) getObject()).getArea().getParentDocument())
			{
				if (((PPMRObject) getObject()).getArea().getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() > 0)
				{
					mEntangledArea = ((PPMRObject) getObject()).getArea();
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void updateEntangledAreas()
	{
		getEntangledAreas();
	}

	/**
	 * Draws the bitmap so that its pixels stand in for pixels of the original image. It pre-scales
	 * by original width over bitmap width, maps through the inner image matrix to area units, then
	 * post-scales by resScale. When the matrix is null, one is built from getInnerImageMatrix; a
	 * matrix the caller passes in is changed in place. The bitmap stays locked while drawing and
	 * is skipped when null, destroyed, or when the original size is unknown.
	 */
	private void drawBitmapIntoCanvas(ICanvas canvas, IBitmap bitmap, IMatrix matrix, float resScale, IPaint paint) throws Exception
	{
		if (bitmap == null)
		{
			return;
		}
		try
		{
			bitmap.lockBitmap();
			if (bitmap.isDestroyed())
			{
				return;
			}
			Dimension origSize = mOrigBmpSize;
			if (origSize == null)
			{
				return;
			}
			float[] mat = new float[9];
			if (matrix == null)
			{
				matrix = createMatrix();
				getInnerImageMatrix(mat);
				matrix.setValues(mat);
			}
			// Example: an original 4000 pixels wide and a bitmap 1000 wide give 4, so a reduced
			// copy still covers the same area as the full image.
			float bmpResScale = origSize.getWidth() / (float) bitmap.getWidth();
			matrix.preScale(bmpResScale, bmpResScale);
			matrix.postScale(resScale, resScale);
			canvas.drawBitmap(
					bitmap,
					matrix,
					paint);
		}
		finally
		{
			if (bitmap != null)
			{
				bitmap.unlockBitmap();
			}
		}
	}

	public Id getFile()
	{
		return getObject().getFile();
	}

	@Override
	public void setDrawingOnTop(IRenderElement.DrawOnTopMode mode)
	{
		mDrawingOnTop = mode;
	}

	/**
	 * Draws the placeholder of an empty area, cropped to cover the area and kept upright against
	 * the element's and project's rotation. An entangled area draws nothing in MODE_NONE, is left
	 * alone in MODE_DRAW, and otherwise has its rectangle clipped out with DIFFERENCE, so later
	 * drawing leaves it untouched. Only the matrix is restored afterwards, so that clip stays on
	 * the canvas.
	 */
	@Override
	protected void drawPlaceholderEmpty(ICanvas canvas, float resScale, float w, float h)
	{
		boolean isEntangeld = false;
		if (mEntangledArea != null)
		{
			isEntangeld = true;
			if (mDrawingOnTop == IRenderElement.DrawOnTopMode.MODE_NONE)
			{
				return;
			}
		}
		UtilWDYPPM.Orientation orientation = UtilWDYPPM.Orientation.getOrientation((int) (getRotation() + getPrjRot()));
		// For quarter turns, width and height are exchanged so the placeholder is laid out in its
		// own upright frame and then rotated back.
		boolean swappedWH = UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation);
		final float drawW;
		final float drawH;
		if (swappedWH)
		{
			drawW = h;
			drawH = w;
		}
		else
		{
			drawW = w;
			drawH = h;
		}
		Rect src = new Rect();
		// Picks the centred part of the placeholder that fills the draw size when scaled to fit
		// outside, so the placeholder covers the area without distortion.
		Scale.scaleToFitOutside((int) drawW, (int) drawH).calculateSrcRect(
				new Dimension(
						mPlaceholderImage.getWidth(),
						mPlaceholderImage.getHeight()
				),
				Gravity.CENTER(),
				src
		);
		final RectF dest = new RectF(0f, 0f, drawW, drawH);
		int rot = -UtilWDYPPM.Orientation.getRotation(orientation);
		// Holds a reference during drawing so a concurrent setMaskedEmptyPlaceholder cannot
		// destroy the bitmap; the finally block gives it back.
		MaskedBitmap maskedBitmap_ = refMaskedEmptyPlaceholder();
		try
		{
			IPaint paint = null;
			if (getAlpha() < 255)
			{
				paint = createPaint();
				paint.setAlpha(getAlpha());
			}
			if (rot != 0)
			{
				IMatrix matrix = canvas.getMatrix();
				try
				{
					// Moves the swapped frame so its centre lands on the area's centre. Example:
					// w=200 and h=100 swap to drawW=100 and drawH=200; the translation (50, -50)
					// moves the centre (50, 100) to (100, 50).
					if(swappedWH)
						{
						canvas.translate(
								(drawH - drawW) / 2f,
								(drawW - drawH) / 2f);
					}
					canvas.rotate(rot, dest.centerX(), dest.centerY());
					if (!isEntangeld)
					{
						if (maskedBitmap_ == null)
						{
							canvas.drawBitmap(
									mPlaceholderImage,
									src,
									dest,
									paint);
						}
						else
						{
							// The masked bitmap was built at area size times the prepare scale, so
							// it is stretched on each axis separately to the current draw size.
							final float scaleWH_req = drawW / (float) maskedBitmap_.maskedPlaceholderEmpty.getWidth();
							final float scaleWH_pad = drawH / (float) maskedBitmap_.maskedPlaceholderEmpty.getHeight();
							canvas.scale(scaleWH_req, scaleWH_pad);
							canvas.drawBitmap(
									maskedBitmap_.maskedPlaceholderEmpty,
									0,
									0,
									null);
						}
					}
					else if (mDrawingOnTop != IRenderElement.DrawOnTopMode.MODE_DRAW)
					{
						canvas.clipRect(dest.left, dest.top, dest.right, dest.bottom, IRegion.Op.DIFFERENCE);
					}
				}
				finally
				{
					canvas.setMatrix(matrix);
				}
			}
			else
			{
				if (!isEntangeld)
				{
					if (maskedBitmap_ != null)
					{
						final float scaleWH_req = drawW / (float) maskedBitmap_.maskedPlaceholderEmpty.getWidth();
						final float scaleWH_pad = drawH / (float) maskedBitmap_.maskedPlaceholderEmpty.getHeight();
						canvas.scale(scaleWH_req, scaleWH_pad);
						canvas.drawBitmap(
								maskedBitmap_.maskedPlaceholderEmpty,
								0,
								0,
								null);
					}
					else
					{
						canvas.drawBitmap(
								mPlaceholderImage,
								src,
								dest,
								paint);
					}
				}
				else if (mDrawingOnTop != IRenderElement.DrawOnTopMode.MODE_DRAW)
				{
					canvas.clipRect(dest.left, dest.top, dest.right, dest.bottom, IRegion.Op.DIFFERENCE);
				}
			}
		}
		finally
		{
			if(maskedBitmap_ != null)
				{
				maskedBitmap_.delRef();
			}
		}
	}

	@Override
	public void addClipRect(ICanvas canvas, IRegion.Op op)
	{
		// Orientation and size are read here, but the clip below always uses the unswapped width
		// and height.
		UtilWDYPPM.Orientation orientation = UtilWDYPPM.Orientation.getOrientation((int) (getRotation() - getPrjRot()));
		boolean swappedWH = UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation);
		final float drawW = getWidth();
		final float drawH = getHeight();
		IMatrix matrix = canvas.getMatrix();

		// Places the area's rectangle at its rounded position, rotates it about its own centre,
		// and merges it into the canvas clip with op. Only the matrix is restored, so the new clip
		// stays in force for the caller.
		try
		{
			// place and rotate
			float xCenter = round(getWidth()) / 2;
			float yCenter = round(getHeight()) / 2;
			canvas.translate(
					round(getLeft()),
					round(getTop()));
			canvas.rotate(getRotation(), xCenter, yCenter);

			final RectF dest = new RectF(0f, 0f, drawW, drawH);

			canvas.clipRect(dest.left, dest.top, dest.right, dest.bottom, op);
		}
		finally
		{
			canvas.setMatrix(matrix);
		}
	}

	/**
	 * Draws the area outline, then the progress circle, and passes on the circle's result: true
	 * while the progress is unknown and an indeterminate spinner is shown. The time spent is
	 * recorded under the name of this method.
	 */
	@Override
	protected boolean drawPlaceholderLoading(ICanvas canvas, float resScale)
	{
		long startTime = PerfCtr.startMeasure();
		try
		{
			IPaint paint = createPaintPlaceholderLoading();
			paint.setStrokeWidth(mPaintPlaceholderLoadingStrokeWidth);
			drawWireframe(canvas, resScale, paint, mPaintPlaceholderLoadingStrokeWidth);
			return drawLoadingCircle(canvas, resScale);
		}
		finally
		{
			PerfCtr.stopMeasure("drawPlaceholderLoading", startTime);
		}
	}

	/**
	 * Shows the provider's load progress, or, when none is known, the running fraction of the
	 * spinner animator. The animator is configured and started by posting to the main looper,
	 * because ValueAnimator runs on a looper thread. Its update listener cancels it as soon as the
	 * element is no longer preparing. A known progress cancels a running spinner. Returns true
	 * only when the progress is unknown.
	 */
	private boolean drawLoadingCircle(ICanvas canvas, float resScale)
	{
		final boolean stillLoading;

		Float loadProgress = getLoadingProgress();
		if (loadProgress == null)
		{
			if (mAnimRotLoadingCircle.isRunning())
			{
				loadProgress = (Float) mAnimRotLoadingCircle.getAnimatedFraction();
			}
			else
			{
				mAnimRotLoadingCircle.setRepeatCount(ValueAnimator.INFINITE);
				mAnimRotLoadingCircle.setDuration(500);
				mAnimRotLoadingCircle.removeAllUpdateListeners();
				mAnimRotLoadingCircle.addUpdateListener(animation ->
				{
					if (!isPreparing())
					{
						animation.cancel();
					}
				});

				new Handler(Looper.getMainLooper()).post(() ->
				{
					mAnimRotLoadingCircle.start();
				});
				loadProgress = 0f;
			}

			stillLoading = true;
		}
		else
		{
			if (mAnimRotLoadingCircle.isRunning())
			{
				mAnimRotLoadingCircle.cancel();
			}
			stillLoading = false;
		}

		final float x2 = getWidth() / 2f;
		final float y2 = getHeight() / 2f;

		// The radius is 25 output pixels whatever the zoom, but never more than half the shorter
		// side. Example: resScale 0.5 gives 50 units; in a 60×80 area it is capped at 30.
		float r = Math.min(25f / resScale, Math.min(x2, y2));
		final RectF circle = new RectF(x2 - r, y2 - r, x2 + r, y2 + r);

		IPaint paint = mGraphics.createPaint();

		// draw a thicker circle behind
		paint.setStrokeWidth(8f / resScale);
		paint.setStyle(IPaint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(IPaint.Join.ROUND);
		// Once progress reaches 1, both arcs switch to their partly transparent colours, so a
		// finished load looks faded.
		if (loadProgress >= 1f)
		{
			paint.setColor(0x504D4D4D);
		}
		else
		{
			paint.setColor(0xff4D4D4D);
		}
		canvas.drawArc(circle, 0f, 360f, false, paint);

		paint.setStrokeWidth(4f / resScale);
		if (loadProgress >= 1f)
		{
			paint.setColor(0x50FFFFFF);
		}
		else
		{
			paint.setColor(0xffffffff);
		}
		// The sweep is proportional to progress; 0.25 gives a 90° arc over the full dark ring
		// drawn beneath.
		canvas.drawArc(circle, 0f, loadProgress * 360f, false, paint);

		return stillLoading;
	}

	/**
	 * Returns null when there is no provider or the provider knows no progress for the file;
	 * callers treat null as unknown progress.
	 */
	protected final Float getLoadingProgress()
	{
		if (mUriLoadProgressProvider == null)
		{
			return null;
		}
		else
		{
			return mUriLoadProgressProvider.getURILoadProgress(getObject().getFile());
		}
	}

	/**
	 * The spinner is cancelled on the main thread, which owns it. Both filter stacks are detached
	 * from their fields at once, so no new effect run can pick them up. They are then destroyed on
	 * the destroy executor under their own locks, which waits for any effect run still in
	 * progress.
	 */
	@Override
	protected void doDestroy()
	{
		super.doDestroy();

		if (mAnimRotLoadingCircle.isRunning())
		{
			final ValueAnimator copy = mAnimRotLoadingCircle;
			main.run(() ->
			{
				copy.cancel();
			});
		}
		mUriLoadProgressProvider = null;
		FilterStack fs = mEffectPreviewStack;
		mEffectPreviewStack = null;
		FilterStack fs2 = mEffectStack;
		mEffectStack = null;
		getDestroyExecutor().execute(() ->
		{
			if (fs != null)
			{
				mEffectPreviewStackLock.lock();
				try
				{
					fs.destroy();
				}
				finally
				{
					mEffectPreviewStackLock.unlock();
				}
			}
			if (fs2 != null)
			{
				mEffectStackLock.lock();
				try
				{
					fs2.destroy();
				}
				finally
				{
					mEffectStackLock.unlock();
				}
			}
		});
	}

	/**
	 * Worked out once and cached until the file or render object changes. An empty area counts as
	 * opaque; otherwise the file's own transparency decides. For an opaque file, the first effect
	 * whose filter id is known decides, through its FilterCreatesAlpha trait. Exceptions count as
	 * opaque; Errors set opaque and are rethrown. A clip mask makes the result true on every call.
	 */
	@Override
	public boolean isRenderBufferTransparent()
	{
		if (mIsTransparent == null)
		{
			if (isEmpty())
			{
				mIsTransparent = false;
			}
			else
			{
				try
				{
					mIsTransparent = ImageController.isTransparent(mProject.getDSPool(), getObject().getFile(), null);
				}
				catch (Exception e)
				{
					// silently ignore
					mIsTransparent = false;
				}
				catch (Throwable e)
				{
					mIsTransparent = false;
					throw e;
				}
				List<FilterSettings> fss = getObject().getEffects();
				if (!mIsTransparent)
				{
					if (fss != null && fss.size() > 0)
					{
						// the first known filter decides
						for (FilterSettings fs : fss)
						{
							ImageFilterFactory.Filter f = ImageFilterFactory.getFilter(fs.filterId().get());
							if (f == null)
							{
								continue;
							}
							mIsTransparent = f.getTraits().contains(FilterCreatesAlpha.class);
							break;
						}
					}
				}
			}
		}

		if (hasClipmask())
		{
			mIsTransparent = true;
		}

		return mIsTransparent;
	}

	/**
	 * Builds a filter stack for the image file on the GCD queue and blocks until it is ready. When
	 * the file cannot be resolved and a preview exists, the stack is built from the preview's full
	 * image size instead. Any failure, including interruption, is printed and gives null.
	 */
	private FilterStack createFilterStack() throws EntityNotFoundException
	{
		try
		{
			return GCD.submit("createFilterStack", () ->
			{
				try
				{
					DTO dto = mImageController.resolve(getObject().getFile());
					return FilterStack.createWithOrigin(mProject.getDSPool(), dto);
				}
				catch (Throwable e)
				{
					if (mImagePreviews == null)
					{
						throw e;
					}
					else
					{
						ImagePreview preview = mImagePreviews.getPreviewOf(getObject().getFile());
						if (preview != null)
						{
							return FilterStack.createWithOriginDimension(preview.getFullImageSize());
						}
						else
						{
							throw e;
						}
					}
				}
			}).get();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Arms the effect preview for the effect at includingIndex. Returns false when that same index
	 * is already pending or the preview stack cannot be created. It resets the split to the
	 * middle, snapshots the object's effects and records the index as pending; doPrepare later
	 * moves it into mApplyEffectUpTo, and from then on the full render stops at that index.
	 */
	public boolean enableEffectsPreview(int includingIndex)
	{
		if (mApplyEffectUpToNext != null && mApplyEffectUpToNext.val != null && mApplyEffectUpToNext.val.intValue() == includingIndex)
		{
			return false;
		}

		try
		{
			if (mEffectPreviewStack == null)
			{
				mEffectPreviewStackLock.lock();
				try
				{
					mEffectPreviewStack = createFilterStack();
				}
				finally
				{
					mEffectPreviewStackLock.unlock();
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return false;
		}
		mEffectPreviewStackLock.lock();
		try
		{
			mEffectPreviewSplitPos = 0.5f;
			mEffectPreviewSettings = getObject().getEffects();
			if (mApplyEffectUpToNext == null)
			{
				mApplyEffectUpToNext = new RefInt(includingIndex);
			}
			else
			{
				mApplyEffectUpToNext.val = includingIndex;
			}
		}
		finally
		{
			mEffectPreviewStackLock.unlock();
		}
		return true;
	}

	/**
	 * Recomputes the preview from the current pinned bitmap. The calling thread is listed in
	 * mPreparingThreads and holds the preparation lock throughout, so the pinned bitmap is not
	 * replaced while it is copied. The list entry is removed even when the update fails.
	 */
	public void updateEffectPreview(List<FilterSettings> settings)
	{
		Log.d(getClass(), "Updating effect preview " + getId());
		synchronized (mPreparingThreads)
		{
			mPreparingThreads.add(Thread.currentThread());
		}
		lockPreparation();
		try
		{
			updateEffectPreview(settings, mPinnedBmp);
		}
		finally
		{
			unlockPreparation();
			synchronized (mPreparingThreads)
			{
				mPreparingThreads.remove(Thread.currentThread());
			}
			Log.d(getClass(), "Done updating effect preview " + getId());
		}
	}

	/**
	 * Copies the pinned bitmap, runs the previewed effect on the copy and publishes the copy as
	 * the new preview bitmap, destroying the one it replaces. The nested lock on the reentrant
	 * preview lock is balanced by the inner finally. Null settings keep the current preview
	 * settings. Failures are logged and do not propagate. If the preview stack was cleared
	 * meanwhile, the published bitmaps are destroyed again in the finally.
	 */
	private void updateEffectPreview(List<FilterSettings> settings, IBitmap bitmap)
	{
		mEffectPreviewStackLock.lock();
		try
		{
			IBitmap copy = null;
			try
			{
				if (bitmap == null)
				{
					return;
				}
				if (mEffectPreviewStack != null) // may be null, if disableEffectPreview was called async
				{
					try
					{
						bitmap.lockBitmap();
						if (!bitmap.isDestroyed())
						{
							copy = UtilBitmap.copy(bitmap);
						}
						else
						{
							return;
						}
					}
					finally
					{
						bitmap.unlockBitmap();
					}
					copy.lockBitmap();
					mEffectPreviewStackLock.lock();
				}
				else
				{
					return;
				}
				try
				{

					if (settings != null)
					{
						mEffectPreviewSettings = settings;
					}
					applyEffectForPreview(copy);

				}
				finally
				{
					mEffectPreviewStackLock.unlock();
				}

				IBitmap old = mEffectPreviewBitmapToRender;
				mEffectPreviewBitmapToRender = copy;
				if (old != null && old != copy)
				{
					old.destroy();
				}
			}
			catch (Throwable e)
			{
				Log.w(getClass(), "should not happen", e); // this should not happen, but fail silently
			}
			finally
			{
				if (copy != null)
				{
					copy.unlockBitmap();
				}
				// the stack may have been destroyed in the meantime
				if (mEffectPreviewStack == null)
				{
					destroyEffectPreviewBitmaps();
				}
			}
		}
		finally
		{
			mEffectPreviewStackLock.unlock();
		}
	}

	/**
	 * Tears down the preview stack and bitmap and schedules the limit for the next prepare. With
	 * no limit in force, a pending index is simply dropped; with neither one, it returns false
	 * because nothing needs to be prepared again. With a limit in force, it makes the pending
	 * value null, so the next doPrepare applies all effects again.
	 */
	public boolean disableEffectsPreview()
	{
		mEffectPreviewStackLock.lock();
		try
		{
			if (mEffectPreviewStack != null)
			{
				mEffectPreviewStack.destroy();
				mEffectPreviewStack = null;
			}
			destroyEffectPreviewBitmaps();
			if (mApplyEffectUpTo == null)
			{
				if (mApplyEffectUpToNext != null)
				{
					mApplyEffectUpToNext = null;
				}
				else
				{
					return false;
				}
			}
			else
			{
				if (mApplyEffectUpToNext == null)
				{
					mApplyEffectUpToNext = new RefInt(null);
				}
				else
				{
					mApplyEffectUpToNext.val = null;
				}
			}
		}
		finally
		{
			mEffectPreviewStackLock.unlock();
		}
		return true;
	}

	/**
	 * The reference is swapped out under the lock and destroyed after unlocking, so a render that
	 * already holds the bitmap works through its own lock on the bitmap.
	 */
	private void destroyEffectPreviewBitmaps()
	{
		mEffectPreviewStackLock.lock();
		IBitmap old = mEffectPreviewBitmapToRender;
		mEffectPreviewBitmapToRender = null;
		mEffectPreviewStackLock.unlock();
		if (old != null)
		{
			old.destroy();
		}

	}

	/**
	 * Extends the base key by multiplying by 37 and adding the effect limit, each effect's hash,
	 * the file path and every inner-matrix float. A clip mask adds the truncated width and height
	 * with multiplier 41, and buffering adds the split position, so changing any of these changes
	 * the render key.
	 */
	@Override
	protected int getRenderKey()
	{
		int hash = super.getRenderKey();
		if (mApplyEffectUpTo != null)
		{
			hash = hash * 37 + mApplyEffectUpTo.intValue();
		}
		List<FilterSettings> l = getObject().getEffects();
		if (l != null)
		{
			for (FilterSettings fs : l)
			{
				hash = hash * 37 + fs.hashCode();
			}
		}
		if (!isEmpty())
		{
			hash = hash * 37 + getObject().getFile().toString().hashCode();
			float[] mat = new float[9];
			getInnerImageMatrix(mat);
			for (int i = 0; i < mat.length; i++)
			{
				hash = hash * 37 + Float.floatToIntBits(mat[i]);
			}
		}
		if (hasClipmask())
		{
			hash = (hash * 41 + (int) getWidth()) * 41 + (int) getHeight();
		}
		if (isBufferingNeeded())
		{
			hash = hash * 37 + Float.floatToIntBits(mEffectPreviewSplitPos);
		}
		return hash;
	}

	/**
	 * True only when a filled area shows the same file as at the last prepare; an empty area gives
	 * a null path, which never matches.
	 */
	@Override
	protected boolean shouldDoPrepareAsUpdate()
	{
		final String filePath = isEmpty() ? null : getObject().getFile().toString();
		return mLastFilePath != null && mLastFilePath.equals(filePath);
	}

	/**
	 * True when the area carries a decoration whose mask id is set. The object must be a
	 * PPMRObject, or the cast fails.
	 */
	protected boolean hasClipmask()
	{
		final Area area = ((PPMRObject) getObject()).getArea();
		return area.hasAbstraction(AreaDecoration.class) && area.getAbstraction(AreaDecoration.class).getMask() != null;
	}

	/**
	 * Keys the pinned preparation. An empty area mixes the scaled width, scaled height and
	 * rotation by shifting and XOR. A filled area starts from the file path's hash. Effect hashes
	 * count unless a pending holder's value is null or at most 1, or the current limit is below 1.
	 * A clip mask or clipped effect adds every inner-matrix float. Example: limit 3 and nothing
	 * pending makes mEffectsKey mix 37, 3 and each effect's hash.
	 */
	@Override
	protected Integer getPrepareKey(boolean hiResMode, float resScale)
	{
		long startTime = PerfCtr.startMeasure();
		try
		{
			if (isEmpty())
			{
				int hash = (int) (getWidth() * resScale) ^ 0xe8fd80;
				hash = hash << 7 ^ (int) (getHeight() * resScale);
				hash = hash << 7 ^ Float.floatToIntBits(getRotation());
				return hash;
			}
			int hash = (isEmpty() ? "<none>" : getObject().getFile().toString()).hashCode();
			hash = 37 * 37 + hash;
			mEffectsKey = 37;
			boolean hasAppliedEffects = true;
			if (mApplyEffectUpToNext != null)
			{
				mEffectsKey = mEffectsKey * 37 + mApplyEffectUpToNext.hashCode();
				if (mApplyEffectUpToNext.val == null || mApplyEffectUpToNext.val <= 1)
				{
					hasAppliedEffects = false;
				}
			}
			else if (mApplyEffectUpTo == null)
			{
				hasAppliedEffects = true;
			}
			else
			{
				mEffectsKey = mEffectsKey * 37 + mApplyEffectUpTo.intValue();
				if (mApplyEffectUpTo < 1)
				{
					hasAppliedEffects = false;
				}
			}
			boolean hasClipmask = hasClipmask();
			if (hasAppliedEffects)
			{
				//And here the effects
				List<FilterSettings> l = getObject().getEffects();
				if (l != null)
				{
					for (FilterSettings fs : l)
					{
						mEffectsKey = mEffectsKey * 37 + fs.hashCode();
					}
				}
				// A sub-bitmap effect depends on the area size and the matrix, so it is keyed like
				// a clip mask.
				if (hasClippedEffect())
				{
					mEffectsKey = mEffectsKey * 37 + Float.floatToIntBits(getWidth());
					mEffectsKey = mEffectsKey * 37 + Float.floatToIntBits(getHeight());
					hasClipmask = true;
				}
			}
			// clipmasks and clipped effects depend on the inner image matrix
			if (hasClipmask)
			{
				float[] mat = new float[9];
				getInnerImageMatrix(mat);
				for (int i = 0; i < mat.length; i++)
				{
					mEffectsKey = mEffectsKey * 37 + Float.floatToIntBits(mat[i]);
				}
			}
			if (hasClipmask())
			{
				hash = (hash * 41 + (int) getWidth()) * 43 + (int) getHeight();
			}
			hash = hash * 37 + mEffectsKey.intValue();
			return hash;
		}
		finally
		{
			PerfCtr.stopMeasure(String.format("%s::%s", getClass().getName(), "getPrepareKey"), startTime);
		}
	}

	@Override
	protected boolean isUsingPreview()
	{
		return mUsingPreview;
	}

	/**
	 * Fills res with the animation's current inner matrix when animations are on and one exists,
	 * and with the object's own matrix otherwise. res needs at least nine entries.
	 */
	public final void getInnerImageMatrix(float[] res)
	{
		if (isAnimationsEnabled())
		{
			float[] mat = getAnimation().getInnerMatrix();
			if (mat == null)
			{
				getObject().getInnerImageMatrix(res);
			}
			else
			{
				for (int i = 0; i < mat.length; i++)
				{
					res[i] = mat[i];
				}
			}
		}
		else
		{
			getObject().getInnerImageMatrix(res);
		}
	}

	/**
	 * Makes the animation start at the object's current position, size, rotation and inner matrix,
	 * so the next frame does not jump.
	 */
	@Override
	public void resetAnimations()
	{
		if (mAnimInnerMatrix == null)
		{
			mAnimInnerMatrix = new float[9];
		}

		float leftPx = 0;
		float topPx = 0;
		float widthPx = 0;
		float heightPx = 0;
		float rotZAfter = 0;

		RImage src = getObject();

		src.getInnerImageMatrix(mAnimInnerMatrix);
		leftPx = src.getLeft();
		topPx = src.getTop();
		widthPx = src.getWidth();
		heightPx = src.getHeight();
		rotZAfter = src.getRotation();

		getAnimation().set(
				leftPx,
				topPx,
				widthPx,
				heightPx,
				rotZAfter,
				mAnimInnerMatrix);
	}

	/**
	 * Picks the inner matrix the swap animation starts from. Before the image size is known, it
	 * uses the first drawing abstraction among the entangled areas. If the previous element is not
	 * a render element, it scales this object's own matrix by the fit ratio; otherwise AreaHelper
	 * derives the matrix against the previous element's area. With a known size, it copies the
	 * previous element's matrix or uses a centre crop of the image into the previous element's
	 * size.
	 */
	@Override
	public void onSetSwapRenderElement(ISwapElement prevElement)
	{
		if (mOrigBmpSize == null)
		{
			AreaDrawing acDrawing = null;
			try
			{

				for (Area area : mAreaHelper.getAllEntangledAreas(
						((ProjectDocument) mProject.getModel().get()).getArea(getId())))
				{
					if (area.hasAbstraction(AreaDrawing.class))
					{
						acDrawing = area.getAbstraction(AreaDrawing.class);
						break;
					}
				}
			}
			catch (Throwable ignored)
			{

			}

			if (acDrawing == null)
			{
				mAnimInnerMatrixPrevElem = null;
				return;
			}
			if (!(prevElement instanceof IRenderElement))
			{
				mAnimInnerMatrixPrevElem = new float[9];
				// Example: a previous element of 100×50 and this one at 200×200 give min(0.5,
				// 0.25) = 0.25.
				float scale = Math.min(
						prevElement.getSwapWidth() / getWidth(),
						prevElement.getSwapHeight() / getHeight());
				IMatrix scaleToFit = mGraphics.createMatrix();
				scaleToFit.setScale(scale, scale);
				IMatrix tmp = mGraphics.createMatrix();
				getObject().getInnerImageMatrix(mAnimInnerMatrixPrevElem);
				tmp.setValues(mAnimInnerMatrixPrevElem);
				// preConcat puts the fit scale after the inner matrix, so the whole mapped image
				// shrinks by the fit ratio.
				scaleToFit.preConcat(tmp);
				scaleToFit.getValues(mAnimInnerMatrixPrevElem);

				return;
			}
			IRenderElement prevRElement = (IRenderElement) prevElement;
			Area targetArea = ((ProjectDocument) mProject.getModel().get()).getArea(prevRElement.getId());
			if (targetArea == null)
			{
				mAnimInnerMatrixPrevElem = null;
				return;
			}

			mAnimInnerMatrixPrevElem = mAreaHelper.findIMatrix(acDrawing, targetArea);
		}
		else
		{
			if (prevElement.getInnerMatrix() != null)
			{
				mAnimInnerMatrixPrevElem = Arrays.copyOf(prevElement.getInnerMatrix(), 9);
			}
			else
			{
				mAnimInnerMatrixPrevElem = UtilWDYPPM.scaleMatrix_cropCenter(
						mOrigBmpSize.getWidth(), mOrigBmpSize.getHeight(),
						prevElement.getSwapWidth(),
						prevElement.getSwapHeight());
			}
		}
	}

	/**
	 * While swapping, it animates from the swap element's geometry and alpha, taking the start
	 * matrix lazily from the swap holder's RImage. Without a swap element, it animates towards the
	 * object's current geometry and the target alpha.
	 */
	@Override
	protected void computeAnimationFrame(RenderElementAnimation anim, ISwapElement swappable)
	{
		if (swappable != null)
		{
			if (mAnimInnerMatrixPrevElem == null)
			{
				RImage swapRImage = (RImage) swappable.getSwapHolder();
				if (swapRImage != null)
				{
					mAnimInnerMatrixPrevElem = new float[9];
					swapRImage.getInnerImageMatrix(mAnimInnerMatrixPrevElem);
				}
			}
			anim.computeFrame(
					swappable.getSwapLeft(),
					swappable.getSwapTop(),
					swappable.getSwapWidth(),
					swappable.getSwapHeight(),
					swappable.getSwapRotation(),
					swappable.getSwapAlpha(),
					mAnimInnerMatrixPrevElem
			);
		}
		else
		{
			RImage src = getObject();
			src.getInnerImageMatrix(mAnimInnerMatrix);
			anim.computeFrame(
					src.getLeft(),
					src.getTop(),
					src.getWidth(),
					src.getHeight(),
					src.getRotation(),
					getTargetAlpha(),
					mAnimInnerMatrix
			);
		}
	}

	/**
	 * Same targets as computeAnimationFrame, except that the lazy start matrix is read from a swap
	 * holder that must be an RE_Image, so its own animated matrix is used.
	 */
	@Override
	protected boolean hasAnimationStopped(RenderElementAnimation anim, ISwapElement swappable)
	{
		if (swappable != null)
		{
			if (mAnimInnerMatrixPrevElem == null)
			{
				RE_Image swapRImage = (RE_Image) swappable.getSwapHolder();
				if (swapRImage != null)
				{
					mAnimInnerMatrixPrevElem = new float[9];
					swapRImage.getInnerImageMatrix(mAnimInnerMatrixPrevElem);
				}
			}
			return anim.hasStopped(
					swappable.getSwapLeft(),
					swappable.getSwapTop(),
					swappable.getSwapWidth(),
					swappable.getSwapHeight(),
					swappable.getSwapRotation(),
					swappable.getSwapAlpha(),
					mAnimInnerMatrixPrevElem);
		}
		else
		{

			RImage src = getObject();
			src.getInnerImageMatrix(mAnimInnerMatrix);
			return anim.hasStopped(
					src.getLeft(),
					src.getTop(),
					src.getWidth(),
					src.getHeight(),
					src.getRotation(),
					getTargetAlpha(),
					mAnimInnerMatrix);
		}
	}

	/**
	 * True when any effect takes sub-bitmap data, that is, when its output depends on the visible
	 * crop of the image.
	 */
	private boolean hasClippedEffect()
	{
		if (getObject().getEffects() != null)
		{
			for (FilterSettings fs : getObject().getEffects())
			{
				if (fs instanceof SubBitmapIntrinsicSettings)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Besides the base class's reasons, an empty area with a clip mask needs a new masked
	 * placeholder when none exists, when the quarter-turn swap changed, or when either scaled side
	 * differs by more than 100 pixels from the one it was built for. Example: built 800 wide and
	 * now 880 wide is a difference of 80, so it is reused. The reference taken for the check is
	 * released in every case.
	 */
	@Override
	protected boolean needsEmptyPrepare(float resScale)
	{
		if (super.needsEmptyPrepare(resScale))
		{
			return true;
		}
		if (hasClipmask())
		{
			final MaskedBitmap bitmap = refMaskedEmptyPlaceholder();
			if (bitmap == null)
			{
				return true;
			}
			try
			{
				UtilWDYPPM.Orientation orientation = UtilWDYPPM.Orientation.getOrientation((int) (getRotation() + getPrjRot()));
				boolean swappedWH = UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation);
				final float wr = (swappedWH ? getHeight() : getWidth()) * resScale;
				final float hr = (swappedWH ? getWidth() : getHeight()) * resScale;
				final float wm = bitmap.areaWidth;
				final float hm = bitmap.areaHeight;
				if (swappedWH != bitmap.swappedWH || Math.abs(wr - wm) > 100)
				{
					return true;
				}
				if (Math.abs(hr - hm) > 100)
				{
					return true;
				}
				//We have it
				return false;
			}
			finally
			{
				bitmap.delRef();
			}

		}
		return false;
	}

	/**
	 * Builds the masked placeholder for an empty area. The placeholder is scaled to cover the area
	 * at resScale, with width and height exchanged for quarter turns. The mask is applied with
	 * scale 1 and an image matrix that is the identity, because the matrix is reset before its
	 * values are copied out. A null mask result clears the stored placeholder.
	 */
	void prepareMaskedPlaceholder(float resScale) throws InterruptedException
	{
		boolean swapped = UtilWDYPPM.Orientation.isWidthHeightSwapped(
				UtilWDYPPM.Orientation.getOrientation((int) (getRotation() + getPrjRot())));

		float areaWidth;
		float areaHeight;
		if (swapped)
		{
			areaWidth = getHeight() * resScale;
			areaHeight = getWidth() * resScale;
		}
		else
		{
			areaWidth = getWidth() * resScale;
			areaHeight = getHeight() * resScale;
		}
		IBitmap cropedAndScaled = UtilBitmap.scaleBitmapProportionally(
				mPlaceholderImage,
				EnumSet.of(Gravity.CENTER_HORIZONTAL, Gravity.CENTER_VERTICAL),
				Scale.scaleToFitOutside((int) areaWidth, (int) areaHeight));

		Rect srcImageRect = new Rect();
		Scale.scaleToFitOutside((int) areaWidth, (int) areaHeight).calculateSrcRect(
				new Dimension(
						cropedAndScaled.getWidth(),
						cropedAndScaled.getHeight()
				),
				Gravity.CENTER(),
				srcImageRect
		);

		RectF dstAreaRect = new RectF(0.0f, 0.0f, areaWidth, areaHeight);

		MaskedBitmap maskedBitmap = new MaskedBitmap();

		maskedBitmap.areaWidth = areaWidth;
		maskedBitmap.areaHeight = areaHeight;
		// FloatArray hands out offsets into one shared float array, so the source and destination
		// corners can be passed to setPolyToPoly as one base array.
		final FloatArray a2 = new FloatArray(1000);
		int pSrc = a2.allocRect4(srcImageRect);
		int pDst = a2.allocRect4(dstAreaRect);
		Matrix matrix = new Matrix();
		matrix.setPolyToPoly(
				a2.base(),
				pSrc,
				a2.base(),
				pDst,
				4);
		maskedBitmap.swappedWH = swapped;
		matrix.reset();
		matrix.getValues(a2.base());
		maskedBitmap.maskedPlaceholderEmpty = applyClipmask(areaWidth, areaHeight,
				((PPMRObject) getObject()).getArea().getAbstraction(AreaDecoration.class).getMask(),
				cropedAndScaled,
				1.0f, a2.base(), mMaskBuffer, mImageController.getDSPool(), resScale);
		// The scaled copy is destroyed only when scaling produced a new bitmap, never the shared
		// placeholder.
		if (cropedAndScaled != mPlaceholderImage)
		{
			cropedAndScaled.destroy();
		}

		setMaskedEmptyPlaceholder(maskedBitmap.maskedPlaceholderEmpty != null ? maskedBitmap : null);
	}

	/**
	 * An empty area only refreshes its masked placeholder; a filled area drops it. The pending
	 * effect limit becomes current before the base prepare, so the pinned bitmap uses the new
	 * limit. A new file clears cached transparency and the effect stack. The preview is then
	 * recomputed from the new pinned bitmap.
	 */
	@Override
	public void doPrepare(ResScalePinned resScale, boolean allowErrors) throws Exception
	{
		if (isEmpty())
		{
			if (needsEmptyPrepare(resScale.get()))
			{
				prepareMaskedPlaceholder(resScale.get());
			}
			return;
		}
		else
		{
			setMaskedEmptyPlaceholder(null);
		}
		if (mApplyEffectUpToNext != null)
		{
			mApplyEffectUpTo = mApplyEffectUpToNext.val;
			mApplyEffectUpToNext = null;
		}
		final String filePath = getObject().getFile().toString();
		if (mLastFilePath == null || !filePath.equals(mLastFilePath))
		{
			mLastFilePath = filePath;
			mIsTransparent = null;
			mEffectStackLock.lockInterruptibly();
			try
			{
				if (mEffectStack != null)
				{
					mEffectStack.destroy();
				}
				mEffectStack = null;
			}
			finally
			{
				mEffectStackLock.unlock();
			}
		}

		super.doPrepare(resScale, allowErrors);

		if (mEffectPreviewStack != null)
		{
			// Checked again under the lock, because disableEffectsPreview may clear the stack
			// between the first check and acquiring the lock.
			mEffectPreviewStackLock.lockInterruptibly();
			try
			{
				if (mEffectPreviewStack != null) // may be null, if disableEffectPreview was called async
				{
					updateEffectPreview(null, mPinnedBmp);
				}
			}
			finally
			{
				mEffectPreviewStackLock.unlock();
			}
		}


		// For an area marked as a QR code for video storage, the first video property whose meta
		// matches one of the area's meta markers is checked; a data-source error for its video URI
		// is stored on the document as a VideoAccessException, and checking ends there.
		Area a = ((PPMRImage)getObject()).getArea();
		if(a.getMarkers().get(Markers.Namespace.AREA_SUBTYPE, AreaSubType.class).has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
			for (String meta : a.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
				for (PropertiesVideo propertiesVideo : a.getParentDocument().getProperties(PropertiesVideo.class)) {
					if(meta.equals(propertiesVideo.getAreaSetMeta()))
					{
						//About time to check the errors
						Throwable e = DSStateChecker.get().getOrUpdate(mImageController.getDSPool(), propertiesVideo.getVideoURI());
						if(e != null)
						{
							a.getParentDocument().putException(a.getId(), new VideoAccessException(e));
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Loads the pinned bitmap and runs the effects on it in place. If a clip mask produced a new
	 * bitmap, that bitmap replaces the loaded one and the loaded one is destroyed.
	 */
	@Override
	protected BitmapRes createPinnedBitmap(ResScalePinned resScale) throws Exception
	{
		RImage img = getObject();
		BitmapRes pinned = getBitmap(resScale.get(), getMaxResPinned().get(), img.getFile(), true);

		applyEffectsIfAvailable(pinned.bitmap, resScale.get(), img);

		IBitmap clipped = applyClipmask(pinned.bitmap, resScale.get());
		if (clipped != null)
		{
			IBitmap tmp = pinned.bitmap;
			pinned.bitmap = clipped;
			tmp.destroy();
		}
		return pinned;
	}

	/**
	 * Target pixels are the original size times resScalePinned times the matrix's largest zoom,
	 * cut proportionally so the longer side fits maxPinnedRes, and at least 10 on each side.
	 * Example: 4000×3000, scale 0.25 and zoom 2 give 2000×1500; a limit of 1024 gives 1024×768.
	 * Failures are returned inside BitmapRes, except that an interruption anywhere in the cause
	 * chain is rethrown.
	 */
	private BitmapRes tryGetBitmap(float resScalePinned, int maxPinnedRes, boolean useLoDefIfAvailable, Id file)
	{
		try
		{
			mOrigBmpSize = mImageController.getRotImageSize(file);

			float[] mat = new float[9];
			IMatrix mr = createMatrix();
			getInnerImageMatrix(mat);
			mr.setValues(mat);
			float maxInnerZoom = mr.mapRadius(1.0f);

			int srcWidth = (int) (mOrigBmpSize.getWidth() * resScalePinned * maxInnerZoom);
			int srcHeight = (int) (mOrigBmpSize.getHeight() * resScalePinned * maxInnerZoom);

			if (Math.max(srcWidth, srcHeight) > maxPinnedRes)
			{
				float r = maxPinnedRes / (float) Math.max(srcWidth, srcHeight);
				srcWidth = (int) (srcWidth * r);
				srcHeight = (int) (srcHeight * r);
			}
			srcWidth = Math.max(10,srcWidth);
			srcHeight = Math.max(10,srcHeight);
			// Scaling down is requested only when the target fits inside the original; otherwise
			// the image is loaded at its own size.
			Scale pinned = (srcWidth <= mOrigBmpSize.getWidth() && srcHeight <= mOrigBmpSize.getHeight()) ? Scale.scaleToFitInside(srcWidth, srcHeight) : Scale.none();
			if(srcWidth == 0 || srcHeight == 0)
				throw new IllegalStateException();
			ImageController.GetImageRes getImgRes = mImageController.getImage(file, pinned, useLoDefIfAvailable);
			if (getImgRes.bitmap == null)
			{
				throw new RuntimeException("not able to load imagedata from " + file, getImgRes.errorsIfAny);
			}
			return BitmapRes.alloc(getImgRes.bitmap, getImgRes.errorsIfAny);
		}
		catch (Throwable e)
		{
			if (Objects.traceContains(e, InterruptedException.class))
			{
				throw new InterruptedRuntimeException(e);
			}
			else
			{
				return BitmapRes.alloc(
						null,
						e
				);
			}
		}
	}

	/**
	 * An empty area never has errors; otherwise the data-source state of its file decides.
	 */
	@Override
	protected boolean stillHasErrors()
	{
		if (isEmpty())
		{
			return false;
		}
		return (DSStateChecker.get().getOrUpdate(mImageController.getDSPool(), getFile()) != null);
	}

	/**
	 * The first attempt always asks for full definition. If it fails, the error is recorded and
	 * the image size is found from the file or a preview; then a low-definition load is tried,
	 * then the stored preview is decoded. The area is flagged with a missing resource. With no
	 * fallback the original error is thrown; otherwise the fallback comes wrapped in
	 * UsingPreviewException. Interruption is checked between the steps.
	 */
	private BitmapRes getBitmap(float resScalePinned, int maxPinnedRes, Id file, boolean useLoDefIfAvailable)
			throws IOException, InterruptedException
	{
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException();
		}
		BitmapRes res = tryGetBitmap(resScalePinned, maxPinnedRes, false, file);
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException();
		}
		if (res.errorsIfAny != null || res.bitmap == null)
		{

			if (res.errorsIfAny != null)
			{
				DSStateChecker.get().setError(file, res.errorsIfAny);
			}
			mOrigBmpSize = null;
			Result<Dimension, DecErr> r = UtilBitmap.getRotatedDimension(mGraphics, mImageController.getDSPool(), file, VFS.getCache(), false);
			if (r.isOk())
			{
				mOrigBmpSize = r.get();
			}
			if (mOrigBmpSize == null && mImagePreviews != null)
			{
				//perhaps we got it in preview?
				ImagePreview preview = mImagePreviews.getPreviewOf(file);
				if (preview != null)
				{
					mOrigBmpSize = preview.getFullImageSize();
				}
			}
			BitmapRes fallback = null;
			if (mOrigBmpSize != null)
			{
				//try to get a preview
				fallback = tryGetBitmap(resScalePinned, maxPinnedRes, true, file);
				if (Thread.currentThread().isInterrupted())
				{
					throw new InterruptedException();
				}
				if (fallback.errorsIfAny != null || fallback.bitmap == null)
				{
					fallback = null;
					mOrigBmpSize = null;
				}
			}
			if (fallback == null && mImagePreviews != null)
			{
				final ImagePreview preview = mImagePreviews.getPreviewOf(file);
				if (preview != null)
				{
					mOrigBmpSize = preview.getFullImageSize();
					IBitmap b = preview.decode(AndroidGraphics.getInstance());
					fallback = BitmapRes.alloc(b, null);
					if (Thread.currentThread().isInterrupted())
					{
						throw new InterruptedException();
					}
					if (b == null)
					{
						fallback = null;
						mOrigBmpSize = null;
					}
				}
			}
			if (res.errorsIfAny != null)
			{
				ProjectDocument doc = mProject.getModel().get();
				Area ai = doc.getArea(getId());
				AreaHelper.setIssueResMissing(ai, new Exception(res.errorsIfAny));
			}
			if (fallback == null)
			{
				throw new RuntimeException("not able to load imagedata from " + file,
						res.errorsIfAny);
			}
			// Only callers passing true, the pinned path, update mUsingPreview; the high-res path
			// leaves it as it is.
			if (useLoDefIfAvailable)
			{
				mUsingPreview = true;
			}

			return BitmapRes.alloc(fallback.bitmap, new UsingPreviewException(res.errorsIfAny));

		}
		else
		{
			if (useLoDefIfAvailable)
			{
				mUsingPreview = false;
			}
			DSStateChecker.get().setError(file, null);
		}

		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException();
		}
		return BitmapRes.alloc(res.bitmap, null);
	}

	/**
	 * Renders at the high-res limit with effects and mask, at full alpha, then destroys the
	 * bitmap. A load error other than a preview fallback is thrown only after drawing, so the
	 * fallback image is still shown.
	 */
	@Override
	protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes scale) throws Exception
	{
		RImage img = getObject();

		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException();
		}
		BitmapRes p = getBitmap(scale.get(), getMaxResHighRes().get(), img.getFile(), false);
		if (Thread.currentThread().isInterrupted())
		{
			throw new InterruptedException();
		}

		applyEffectsIfAvailable(p.bitmap, scale.get(), img);

		IBitmap clipped = applyClipmask(p.bitmap, scale.get());
		if (clipped != null)
		{
			IBitmap tmp = p.bitmap;
			p.bitmap = clipped;
			tmp.destroy();
		}

		drawClipped(canvas, scale.get(), p.bitmap, 255);
		p.bitmap.destroy();

		if(p.errorsIfAny !=null && !(p.errorsIfAny instanceof UsingPreviewException)) {
			if (p.errorsIfAny instanceof Exception) {
				throw (Exception) p.errorsIfAny;
			} else {
				throw new Exception(p.errorsIfAny);
			}
		}
	}

	/**
	 * No high-res pass while the size is unknown, an effect preview is active, or a preview is in
	 * use. Otherwise it is needed when the target size exceeds the pinned limit. Example: 4000
	 * pixels, scale 0.25 and zoom 2 give 2000, which exceeds a 1024 limit, so it returns true.
	 */
	@Override
	protected boolean isHighResNeededSpecific(ResScaleHighRes resScale)
	{
		if (mOrigBmpSize == null || mEffectPreviewStack != null || mUsingPreview)
		{
			return false;
		}

		float[] mat = new float[9];
		IMatrix mr = createMatrix();
		getInnerImageMatrix(mat);
		mr.setValues(mat);
		float maxInnerZoom = mr.mapRadius(1.0f);

		int srcWidth = (int) (mOrigBmpSize.getWidth() * resScale.get() * maxInnerZoom);
		int srcHeight = (int) (mOrigBmpSize.getHeight() * resScale.get() * maxInnerZoom);

		MaxResPinned maxRes = getMaxResPinned();
		return Math.max(srcWidth, srcHeight) > maxRes.get();
	}

	/**
	 * Every sub-bitmap effect gets the same intrinsics object, holding the inner matrix and the
	 * visible size.
	 */
	private static void setSubBitmapMatrix(List<FilterSettings> settings, float[] matrix, float width, float height)
	{
		SubBitmapIntrinsics subImage = new SubBitmapIntrinsics(matrix, width, height);

		for (FilterSettings s : settings)
		{
			if (s instanceof SubBitmapIntrinsicSettings)
			{
				SubBitmapIntrinsicSettings sd = ((SubBitmapIntrinsicSettings) s);
				sd.subBitmap().set(subImage);
			}
		}
	}

	/**
	 * Tells every scaled-bitmap effect how far the inner matrix zooms the image.
	 */
	private static void setBitmapScaling(List<FilterSettings> settings,
			float scaling)
	{
		for (FilterSettings s : settings)
		{
			if (s instanceof ScaledBitmapSettings)
			{
				ScaledBitmapSettings sd = ((ScaledBitmapSettings) s);
				sd.bitmapScale().set(scaling);
			}
		}
	}

	/**
	 * Returns a new list of the settings without the expensive effects, in their original order.
	 */
	protected static List<FilterSettings> removeExpensiveEffects(List<FilterSettings> settings)
	{
		List<FilterSettings> newSettings = new ArrayList<>(settings.size());

		for (int i = 0; i < settings.size(); i++)
		{
			FilterSettings s = settings.get(i);
			if(EffectType.isSameEffect(EffectType.PerfectlyClearDefault, s.filterId().get()))
			{
				continue;
			}

			newSettings.add(s);
		}

		return newSettings;
	}

	/**
	 * Runs the effects over the bitmap in place and returns true when the stack ran. It does
	 * nothing while destroyed or while a limit is pending. No effects destroy the stack. With a
	 * limit in force and fewer than two effects, nothing runs. The sub-bitmap size is at least
	 * 1/(scale×zoom)+10 units. Example: scale 0.5 and zoom 2 give 11, so a 300×200 area keeps
	 * 300×200. Run failures are printed and give false.
	 */
	private boolean applyEffectsIfAvailable(IBitmap bitmap, float scale, RImage img)

	{
		if (isDestroyingOrDestroyed())
		{
			return false;
		}
		if (mApplyEffectUpToNext != null)
		{
			return false;
		}
		try
		{
			mEffectStackLock.lock();
			List<FilterSettings> fss = img.getEffects();

			if (fss == null)
			{
				if (mEffectStack != null)
				{
					mEffectStack.destroy();
				}
				mEffectStack = null;
				return false;
			}

			if (!mExpensiveEffectsEnabled)
			{
				fss = removeExpensiveEffects(fss);
			}

			// Counted after expensive effects are removed, so a list holding only those is treated
			// as having no effects.
			int minusDec = fss.size();
			if (minusDec < 1)
			{
				if (mEffectStack != null)
				{
					mEffectStack.destroy();
				}
				mEffectStack = null;
				return false;
			}
			if (mApplyEffectUpTo != null && minusDec < 2)
			{
				return false;
			}
			float[] mat = new float[9];
			getInnerImageMatrix(mat);
			IMatrix mr = createMatrix();
			mr.setValues(mat);
			float maxInnerZoom = mr.mapRadius(1.0f);

			float offsetReq = (1.0f / (scale * maxInnerZoom)) + 10f;
			int width = (int) (Math.max(offsetReq, getWidth()));
			int height = (int) (Math.max(offsetReq, getHeight()));
			setSubBitmapMatrix(fss, mat, width, height);
			setBitmapScaling(fss, maxInnerZoom);
			bitmap.lockBitmap();
			try
			{
				if (mEffectStack == null)
				{
					mEffectStack = createFilterStack();
				}
				if (mApplyEffectUpTo != null)
				{
					mEffectStack.run(
							fss,
							0, mApplyEffectUpTo.intValue(),
							bitmap);
				}
				else
				{
					mEffectStack.run(
							fss,
							bitmap);
				}
				return true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			finally
			{
				bitmap.unlockBitmap();
			}
			return false;
		}
		finally
		{
			mEffectStackLock.unlock();
		}
	}

	/**
	 * Before the cached pinned bitmap is used, the size and error state of the file are refreshed,
	 * and any error is stored on the area as a missing resource. If that fails and a preview
	 * exists, the preview's size is used, the preview flag is set and the area is flagged instead
	 * of throwing.
	 */
	@Override
	protected void onDoPreparePinnedInCache() throws Exception
	{
		mUsingPreview = false;
		try
		{
			mOrigBmpSize = mImageController.getRotImageSize(getObject().getFile());
			Throwable ex = DSStateChecker.get().getOrUpdate(mImageController.getDSPool(), getObject().getFile());
			if (ex != null)
			{
				ProjectDocument doc = mProject.getModel().get();
				Area ai = doc.getArea(getId());
				AreaHelper.setIssueResMissing(ai, ex);
			}
		}
		catch (Throwable e)
		{
			if (mImagePreviews == null)
			{
				throw e;
			}
			else
			{
				ImagePreview preview = mImagePreviews.getPreviewOf(getObject().getFile());
				if (preview != null)
				{
					mUsingPreview = true;
					ProjectDocument doc = mProject.getModel().get();
					Area ai = doc.getArea(getId());
					AreaHelper.setIssueResMissing(ai, e);
					mOrigBmpSize = preview.getFullImageSize();
					return;
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Runs only the effect at index mApplyEffectUpTo, the range from it to one past it, using the
	 * preview settings. It needs a limit below the number of effects. Example: with three effects,
	 * limit 2 runs index 2, and limit 3 returns false. The finished event is sent from the finally
	 * on every path, including ones where the start event was not sent.
	 */
	private boolean applyEffectForPreview(IBitmap bitmap)

	{
		try
		{
			bitmap.lockBitmap();
			if (bitmap.isDestroyed())
			{
				return false;
			}
			notifyObservers(AbsRenderElement.ObserverInterface.ObservableEvent.EVT_START_COMPUTING_EFFECT_PREVIEW);
			if (isDestroyingOrDestroyed())
			{
				return false;
			}

			RImage img = getObject();
			if (img.getEffects() == null)
			{
				return false;
			}
			else
			{
				int minusDec = img.getEffects().size();
				if (minusDec < 1)
				{
					return false;
				}
				if (mApplyEffectUpTo == null || mApplyEffectUpTo.intValue() + 1 > minusDec)
				{
					return false;
				}
				else
				{

					float[] mat = new float[9];
					img.getInnerImageMatrix(mat);

					float[] mat2 = new float[9];
					IMatrix mr = createMatrix();
					getInnerImageMatrix(mat2);
					mr.setValues(mat2);
					float maxInnerZoom = mr.mapRadius(1.0f);

					mEffectPreviewStackLock.lock();
					try
					{
						// The sub-bitmap uses the object's own inner matrix, while the zoom comes
						// from the possibly animated matrix.
						setSubBitmapMatrix(mEffectPreviewSettings, mat, getWidth(), getHeight());
						setBitmapScaling(img.getEffects(), maxInnerZoom);
						mEffectPreviewStack.run(
								mEffectPreviewSettings,
								mApplyEffectUpTo.intValue(), mApplyEffectUpTo.intValue() + 1,
								bitmap);
					}
					finally
					{
						mEffectPreviewStackLock.unlock();
					}
					return true;

				}
			}

		}
		finally
		{
			bitmap.unlockBitmap();
			notifyObservers(AbsRenderElement.ObserverInterface.ObservableEvent.EVT_FINISHED_COMPUTING_EFFECT_PREVIEW);
		}
	}

	/**
	 * Draws the area's border over the element: the border shown while it is chosen, else the area's own; a colour-stroke border
	 * is a stroke of its colour and width (in mm) on the area's edge, inside it or outside it.
	 */
	@Override
	public boolean render(ICanvas canvas, float scale, RenderMode mode) throws Exception
	{
		boolean incomplete = super.render(canvas, scale, mode);
		BorderSettings border = getBorderSettingsPreview();
		Area area = ((PPMRObject) getObject()).getArea();
		if (border == null && area.hasAbstraction(AreaBorder.class))
		{
			border = area.getAbstraction(AreaBorder.class).getBorderSettings();
		}
		if (border instanceof BorderColorStroke.BorderSettingsColorStroke && !isDestroyed())
		{
			BorderColorStroke.BorderSettingsColorStroke stroke = (BorderColorStroke.BorderSettingsColorStroke) border;
			// Example: a width of 0.5 mm becomes a 5-unit stroke. The inset is half the width
			// times one minus the position value, so a value of 1 draws the stroke centred on the
			// edge.
			float width = stroke.width().get().floatValue() * UNITS_PER_MM;
			// inside: the stroke ends at the edge; centred: its middle lies on it; outside: it starts there
			float inset = width / 2 * (1 - stroke.position().get().value);
			IPaint paint = createPaint();
			paint.setStyle(IPaint.Style.STROKE);
			paint.setStrokeWidth(width);
			// Channels in the range 0 to 1 become an opaque colour. Example: red 1, green 0.5 and
			// blue 0 round to 255, 128 and 0, giving 0xFFFF8000.
			paint.setColor(0xff000000 | (int) Math.round(stroke.colorRed().get() * 255) << 16
					| (int) Math.round(stroke.colorGreen().get() * 255) << 8 | (int) Math.round(stroke.colorBlue().get() * 255));
			paint.setAlpha(getAlpha());
			canvas.save();
			try
			{
				canvas.translate(getLeft(), getTop());
				canvas.rotate(getRotation(), getWidth() / 2f, getHeight() / 2f);
				canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
			}
			finally
			{
				canvas.restore();
			}
		}
		return incomplete;
	}

	/**
	 * Draws the pinned bitmap at alpha 120 of 255 over the content.
	 */
	@Override
	protected void renderAsOverlay(ICanvas canvas, float scale) throws Exception
	{
		IPaint paint = createPaint();
		paint.setAlpha(120);
		drawBitmapIntoCanvas(canvas, mPinnedBmp, null, scale, paint);
	}

	private void drawClipped(ICanvas canvas, float scale, IBitmap bitmap, int alpha) throws Exception
	{
		// draw normal
		IPaint paint = createPaint();
		paint.setAlpha(alpha);
		drawBitmapIntoCanvas(canvas, bitmap, null, scale, paint);
	}

	/**
	 * Draws the pinned bitmap, or splits the area between it and the effect preview. Both bitmaps
	 * stay locked while drawing. If the preview was destroyed meanwhile, the call starts again and
	 * reads the field anew. The split follows the image's own axis under rotation. Example:
	 * DEFAULT with a split of 0.5 and 400 pixels shows the preview on 0 to 200 and the original on
	 * 200 to 400; ROT_180 puts the preview on the right part.
	 */
	@Override
	protected void renderClipped(ICanvas canvas, float width, int alpha) throws Exception
	{
		IBitmap effectPreview = mEffectPreviewBitmapToRender;
		IBitmap normalRender = mPinnedBmp;

		if (effectPreview != null)
		{
			effectPreview.lockBitmap();
		}
		if (normalRender != null)
		{
			normalRender.lockBitmap();
		}

		try
		{
			if (effectPreview != null && effectPreview.isDestroyed())
			{
				effectPreview.unlockBitmap();
				effectPreview = null; // avoid unlocking again
				renderClipped(canvas, width, alpha);
				return;
			}
			if (effectPreview != null)
			{
				final int imgWidth = round(getWidth() * width);
				final int imgHeight = round(getHeight() * width);

				UtilWDYPPM.Orientation orientation = UtilWDYPPM.Orientation.getOrientation(
						(int) (getObject().getRotation() + getPrjRot()));
				final RectF previewRect, unchangedRect;
				switch (orientation)
				{
					case DEFAULT:
						float effectPreviewWidth = mEffectPreviewSplitPos * imgWidth;
						previewRect = new RectF(0, 0, effectPreviewWidth, imgHeight);
						unchangedRect = new RectF(effectPreviewWidth, 0, imgWidth, imgHeight);
						break;
					case ROT_PLUS_90:
						effectPreviewWidth = (1f - mEffectPreviewSplitPos) * imgHeight;
						previewRect = new RectF(0, effectPreviewWidth, imgWidth, imgHeight);
						unchangedRect = new RectF(0, 0, imgWidth, effectPreviewWidth);
						break;
					case ROT_180:
						effectPreviewWidth = (1f - mEffectPreviewSplitPos) * imgWidth;
						previewRect = new RectF(effectPreviewWidth, 0, imgWidth, imgHeight);
						unchangedRect = new RectF(0, 0, effectPreviewWidth, imgHeight);
						break;
					case ROT_MINUS_90:
						effectPreviewWidth = mEffectPreviewSplitPos * imgHeight;
						previewRect = new RectF(0, 0, imgWidth, effectPreviewWidth);
						unchangedRect = new RectF(0, effectPreviewWidth, imgWidth, imgHeight);
						break;
					default:
						throw new IllegalStateException("Unknown orientation");
				}

				canvas.save();
				try
				{
					canvas.clipRect(unchangedRect);
					drawClipped(canvas, width, normalRender, alpha);
				}
				finally
				{
					canvas.restore();
				}
				// The preview clip is not restored here; it stays on the canvas for the rest of
				// the caller's drawing.
				canvas.clipRect(previewRect);

				drawClipped(canvas, width, effectPreview, alpha);
			}
			else
			{
				drawClipped(canvas, width, normalRender, alpha);
				effectPreview = null; // avoid unlocking again
			}
		}
		finally
		{
			if (effectPreview != null)
			{
				effectPreview.unlockBitmap();
			}
			if (normalRender != null)
			{
				normalRender.unlockBitmap();
			}
		}

	}

	/**
	 * Uses the image's own ratio when known, for example 4000×3000 gives 1.333, and falls back to
	 * the visible area's ratio otherwise.
	 */
	@Override
	public float getPreviewAspectRatio()
	{
		if (mOrigBmpSize != null)
		{

			return (float) mOrigBmpSize.getWidth() / (float) mOrigBmpSize.getHeight();
		}
		return getVisibleWidth() / getVisibleHeight();
	}

	public void setEffectPreviewSplitPos(float pos)
	{
		mEffectPreviewSplitPos = pos;
	}

	/**
	 * Under the preparation lock, so no prepare runs against a half-updated object: it drops the
	 * effect stack, clears the preview flag, hands the object to the base class, then reads the
	 * entangled state again and forgets the cached transparency.
	 */
	@Override
	public void updateRenderObject(RImage renderObject)
	{
		lockPreparation();
		try
		{
			mEffectStackLock.lock();
			try
			{
				if (mEffectStack != null)
				{
					mEffectStack.destroy();
				}
				mEffectStack = null;
			}
			finally
			{
				mEffectStackLock.unlock();
			}
			mUsingPreview = false;
			super.updateRenderObject(renderObject);
			getEntangledAreas();
			mIsTransparent = null;
		}
		finally
		{
			unlockPreparation();
		}
	}

	public Dimension getOrigImageDimensions()
	{
		return mOrigBmpSize;
	}

	/**
	 * Returns null when the area has no decoration or no mask, or when the mask cannot be loaded;
	 * callers then keep the unmasked bitmap. The scale maps bitmap pixels back to original pixels.
	 * Example: 1000×750 from 4000×3000 gives 0.25. It uses the area's stored image matrix, not the
	 * animated one, and needs mOrigBmpSize to be set.
	 */
	IBitmap applyClipmask(IBitmap bitmap, float resScale) throws InterruptedException
	{
		final Area area = ((PPMRObject) getObject()).getArea();

		if (!area.hasAbstraction(AreaDecoration.class))
		{
			return null;
		}

		final AreaDecoration areaDecoration = area.getAbstraction(AreaDecoration.class);

		final float[] imageMatrix = new float[9];
		area.getAbstraction(AreaImage.class).getImageMatrix(imageMatrix);

		final float scaleWH_bmp = Math.min(
				bitmap.getWidth() * 1.0f / mOrigBmpSize.getWidth(),
				bitmap.getHeight() * 1.0f / mOrigBmpSize.getHeight()
		);

		return applyClipmask(area.getWidth(),
				area.getHeight(),
				areaDecoration.getMask(),
				bitmap,
				scaleWH_bmp,
				imageMatrix,
				mMaskBuffer, mImageController.getDSPool(), resScale);
	}

	/**
	 * Returns a new bitmap of the same size, white outside the mask and carrying the mask's alpha
	 * inside it, multiplied with the image; the input bitmap is left unchanged. The semaphore
	 * limits how many masks are built at once. The canvas is mapped from original-image pixels
	 * through the inverted image matrix into area units, and then into the SVG document's units.
	 */
	static IBitmap applyClipmask(float areaWidth, float areaHeight, Id mask,
			IBitmap bitmap,
			float scalewh_bmp,
			float[] imageMatrix,
			ClipmaskBuffer maskBuffer,
			DSHandle dsHandle,
			float resScale) throws InterruptedException
	{
		if (bitmap == null)
		{
			return null;
		}
		if (mask == null)
		{
			return null;
		}

		sClipMaskSemaphore.acquire();
		try
		{
			IBitmap bmp = bitmap.getGraphics().createBitmap(bitmap.getWidth(), bitmap.getHeight());
			bmp.eraseColor(0xFFFFFFFF);
			bitmap.lockBitmap();
			// do the clippin'
			boolean rendered = false;
			try
			{
				// The SVG is parsed only when the buffer has none or holds another mask id.
				if (maskBuffer.maskSVG == null || !mask.equals(maskBuffer.maskId))
				{
					try
					{
						// The parsed SVG is kept in the buffer, so later calls with the same
						// buffer and mask reuse it and do not read the mask again.
						maskBuffer.maskSVG = DS.read(dsHandle, mask, stream ->
						{
							try
							{
								return Result.ok(SVG.getFromInputStream(stream));
							}
							catch (SVGParseException e)
							{
								throw new RuntimeException(e);
							}
						}).get();
						maskBuffer.maskId = mask;
					}
					catch (Throwable e)
					{
						// abort and return a non-clipped bitmap
						Log.e(ClipmaskBuffer.class, "Clipmask-loading failed", e);
						bmp.destroy();
						return null;
					}
				}

				IMatrix matrix = bitmap.getGraphics().createMatrix();
				if (imageMatrix != null)
				{
					matrix.setValues(imageMatrix);
					matrix.invert(matrix);
				}

				ICanvas canvas = bmp.getGraphics().createCanvas(bmp);
				canvas.save();
				try
				{
					canvas.scale(scalewh_bmp, scalewh_bmp);

					// scale from svg-coordinates to area-coordinates
					maskBuffer.maskSVG.getDocumentViewBox();
					canvas.concat(matrix);
					canvas.scale(
							areaWidth / maskBuffer.maskSVG.getDocumentWidth(),
							areaHeight / maskBuffer.maskSVG.getDocumentHeight()
					);

					// make the pixmask transparent where it should be by using clear
					IPaint clear = maskBuffer.clearPaint;
					if (clear == null)
					{
						clear = canvas.getGraphics().createPaint();
						maskBuffer.clearPaint = clear;
						IXfermode xfermodeClear = clear.getGraphics().createXfermode(IXfermode.Mode.CLEAR);
						clear.setXfermode(xfermodeClear);
					}

					// Grows the cleared rectangle by 1/scalewh_bmp on every side; at a scale of
					// 0.25 that is 4 units.
					float els = 1f / scalewh_bmp;
					canvas.drawRect(
							-els,
							-els,
							maskBuffer.maskSVG.getDocumentWidth() + els,
							maskBuffer.maskSVG.getDocumentHeight() + els,
							clear
					);

					// now render the bitmap onto the mask / canvas
					// first render svg into bitmap
					int renderWidth = (int) (areaWidth * resScale);
					int renderHeight = (int) (areaHeight * resScale);

					if (true)
					{
						//Now draw the clipmask into the Bitmap
						final IBitmap alphaBitmap = bitmap.getGraphics().createBitmap(
								renderWidth,
								renderHeight);
						ICanvas canvas2 = alphaBitmap.getGraphics().createCanvas(alphaBitmap);
						canvas2.scale(
								renderWidth / maskBuffer.maskSVG.getDocumentWidth(),
								renderHeight / maskBuffer.maskSVG.getDocumentHeight());
						maskBuffer.maskSVG.renderToCanvas(((AndroidCanvas) canvas2).getDelegate());
						// derive the alpha channel from the mask colors
						final IColorMatrixColorFilter cf = alphaBitmap.getGraphics().createColorMatrixColorFilter(new float[]{
								1, 0, 0, 0, 0,
								0, 1, 0, 0, 0,
								0, 0, 1, 0, 0,
								-1, 0, 0, 1, 0,
						});

						IPaint paint = alphaBitmap.getGraphics().createPaint();
						paint.setFilterBitmap(true);
						paint.setColorFilter(cf);

						IMatrix mat = alphaBitmap.getGraphics().createMatrix();
						mat.setScale(
								maskBuffer.maskSVG.getDocumentWidth() / ((float) alphaBitmap.getWidth()),
								maskBuffer.maskSVG.getDocumentHeight() / ((float) alphaBitmap.getHeight())
						);

						canvas.drawBitmap(alphaBitmap, mat, paint);
						alphaBitmap.destroy();

						// fill the remaining visible area with white
						IPaint paint2 = canvas.getGraphics().createPaint();
						paint2.setColor(0xFFFFFFFF);
						// SRC_ATOP paints white only where the mask left alpha, turning the mask
						// into a white shape that keeps its alpha.
						final IXfermode cutinXfermode = paint2.getGraphics().createXfermode(IXfermode.Mode.SRC_ATOP);
						paint2.setXfermode(cutinXfermode);
						((AndroidCanvas) canvas).drawPaint(((AndroidPaint) paint2).getDelegate());
					}
				}
				finally
				{
					canvas.restore();
				}

				IPaint paint = maskBuffer.paint;
				if (paint == null)
				{
					paint = canvas.getGraphics().createPaint();
					maskBuffer.paint = paint;
					// MULTIPLY combines the image with the white mask shape, so the image keeps
					// its colours and takes the mask's alpha.
					IXfermode xfermodeInpaint = paint.getGraphics().createXfermode(IXfermode.Mode.MULTIPLY);
					paint.setXfermode(xfermodeInpaint);
				}

				canvas.drawBitmap(bitmap, 0, 0, paint);

				rendered = true;
			}
			finally
			{
				bitmap.unlockBitmap();
			}
			return (rendered ? bmp : null);
		}
		finally
		{
			sClipMaskSemaphore.release();
		}
	}

	/**
	 * Returns the stored placeholder with one more reference, or null. Every caller must call
	 * delRef when done.
	 */
	synchronized MaskedBitmap refMaskedEmptyPlaceholder()
	{
		MaskedBitmap res = mMaskedEmptyPlaceholder;
		if (res != null)
		{
			res.addRef();
		}
		return res;
	}

	/**
	 * The element owns one reference: the old placeholder loses it and the new one gains it.
	 * Example: a new MaskedBitmap at count 0 rises to 1 when stored and 2 while drawn, returns to
	 * 1 afterwards, and reaches 0 and is destroyed when replaced.
	 */
	synchronized void setMaskedEmptyPlaceholder(MaskedBitmap p)
	{
		MaskedBitmap old = mMaskedEmptyPlaceholder;
		if (old != null)
		{
			old.delRef();
		}
		mMaskedEmptyPlaceholder = p;
		if (p != null)
		{
			p.addRef();
		}
	}

	@Override
	public void setExpensiveEffectsEnabled(boolean enabled)
	{
		mExpensiveEffectsEnabled = enabled;
	}

	@Override
	public boolean getExpensiveEffectsEnabled()
	{
		return mExpensiveEffectsEnabled;
	}

	/**
	 * Progress is treated as complete at 1 or more; null means unknown and shows the spinner.
	 */
	public static interface URILoadProgressProvider
	{

		Float getURILoadProgress(Id uri);
	}

	/**
	 * Cache for one element: the parsed SVG of the last mask id, plus the multiply and clear
	 * paints, each created on first use.
	 */
	static class ClipmaskBuffer
	{
		SVG maskSVG;
		Id maskId;
		IPaint paint;
		IPaint clearPaint;
	}

	/**
	 * A masked empty placeholder together with the scaled area size and quarter-turn swap it was
	 * built for; needsEmptyPrepare compares these to decide whether to rebuild it. Its bitmap is
	 * destroyed when the count drops to zero or below.
	 */
	static class MaskedBitmap
	{
		boolean swappedWH;
		float areaWidth;
		float areaHeight;
		IBitmap maskedPlaceholderEmpty;
		int refcount;

		synchronized void addRef()
		{
			refcount++;
		}

		synchronized void delRef()
		{
			if (--refcount <= 0)
			{
				maskedPlaceholderEmpty.destroy();
			}
		}

	}

	/**
	 * Stored on the document for a video QR-code area when the data source reports an error for
	 * the video URI.
	 */
	public static class VideoAccessException extends Exception
	{

		public VideoAccessException(Throwable e)
		{
			super(e);
		}
	}

	/**
	 * Mutable holder, so a pending value of null can be told apart from no pending value at all.
	 */
	private class RefInt
	{

		Integer val;

		public RefInt(Integer val)
		{
			this.val = val;
		}

		/**
		 * Feeds the prepare key: val times 37, or 37 when val is null; for example 2 gives 74.
		 */
		@Override
		public int hashCode()
		{
			if (val != null)
			{
				return val.hashCode() * 37;
			}
			return 37;
		}


	}
}
