/*
 * Hosts a freehand drawing surface: touch events on a TextureView become ink strokes through a
 * path builder and smoother, are drawn live on layered GPU canvases, and are saved as outline
 * curves in a Drawing model with undo/redo history. All GPU, path and bitmap work runs on one
 * worker executor, and the UI thread blocks on a monitor until each touch event has been processed
 * and drawn. Resources are built on the worker when the surface appears or resizes, and freed
 * there when it is destroyed. Saved strokes are rasterized from the model into a bitmap, uploaded
 * to the drawing layer and composed over the background layer. History is a list of stroke-list
 * snapshots indexed by a pointer, which the toolbar drives through a modifier interface.
 */
package de.brilaro.renreria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.renreria.ink.boundary.Boundary;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PathUtils.Phase;
import com.renreria.ink.path.SpeedPathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.SolidColorBrush;
import com.renreria.ink.rasterization.StrokeBrush;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.rasterization.StrokeRenderer;
import com.renreria.ink.rendering.EGLRenderingContext.EGLConfiguration;
import com.renreria.ink.smooth.MultiChannelSmoothener;
import com.renreria.ink.smooth.MultiChannelSmoothener.SmoothingResult;

import de.brilaro.renreria.model.Curve;
import de.brilaro.renreria.model.Drawing;
import de.brilaro.renreria.model.PenSettings;
import de.brilaro.renreria.model.Stroke;
import de.brilaro.renreria.ui.DrawingToolbar.StrokeModifierInterface;
import de.brilaro.wdg.android.AndroidCanvas;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class DrawingArea4 implements IDrawingArea {
	private ExecutorService executor;
	/**
	 * Both fields start as the same single-thread executor, so resource setup, path building,
	 * drawing and bitmap updates run one after another on one worker. Only executor is replaced
	 * after the surface is destroyed.
	 */
	private ExecutorService builder = executor = Executors.newSingleThreadExecutor();

	private MultiChannelSmoothener smoothener;
	private SpeedPathBuilder pathBuilder;
	private StrokeRenderer strokeRenderer;
	private StrokeBrush strokeBrush;
	private StrokePaint strokePaint;
	private RelativeLayout mainLayout;
	private TextureView drawingArea;
	private PenSettings currentPen = new PenSettings();
	private DrawingToolbar drawingToolbar = null;
	private Drawing currentDrawing;
	private Bitmap drawingBitmap;
	private InkCanvas inkCanvas;
	private Layer backgroundLayer;
	private Layer drawingLayer;
	private Layer tempLayer;
	private Layer viewLayer;
	/**
	 * Set on each touch-down from the pen's eraser flag; drawFrame reads it to choose between
	 * drawing the live stroke through tempLayer and erasing it straight from drawingLayer.
	 */
	private boolean strokeErasing;
	private boolean doSmoothing = true;
	/**
	 * Kept so that createResources can rebuild the smoother with a matching channel choice after
	 * the surface changes.
	 */
	private boolean smoothAll = false;
	/**
	 * Floats per path point as reported by the path builder; it sizes the smoother and the stroke
	 * renderer and bounds the channel loops in setSmoothAll.
	 */
	private int pathStride;
	private volatile boolean waitForFrame = false;

	private Context context;

	public DrawingArea4(Context context, DrawingToolbar toolbar) {
		this(context, new Drawing(), toolbar);
	}

	/**
	 * Builds only the views and listeners here; GPU objects are created later on the worker once
	 * the surface exists. A null drawing is replaced by an empty one, and a toolbar's settings
	 * replace the default pen.
	 */
	public DrawingArea4(Context context, Drawing currentDrawing, DrawingToolbar drawingToolbar) {
		this.context = context;
		historyStack = new ArrayList<>();

		this.drawingToolbar = drawingToolbar;
		this.currentDrawing = currentDrawing;

		if (this.currentDrawing == null) {
			this.currentDrawing = new Drawing();
		}

		if (this.drawingToolbar != null) {
			currentPen = this.drawingToolbar.getCurrentSettings();
		}


		// create UI
		mainLayout = new RelativeLayout(context);
		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		drawingArea = new TextureView(context);

		// This builder supplies the stride for the first smoother; both are built again in
		// createResources.
		pathBuilder = createPathBuilder();
		pathStride = pathBuilder.getStride();
		smoothener = new MultiChannelSmoothener(pathStride);
		// Every channel is disabled first so that channel 2 ends up the only smoothed one.
		for (int i = 0; i < pathStride; ++i) {
			smoothener.disableChannel(i);
		}
		// initially smooth only channel 2
		smoothener.enableChannel(2);

		mainLayout.addView(drawingArea, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		drawingArea.setSurfaceTextureListener(new SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(final SurfaceTexture tex, int width, int height) {
				// First availability is handled as a size change, so both events go through
				// createResources.
				onSurfaceTextureSizeChanged(tex, width, height);
			}

			// Queued on the worker so the canvas's GL context is created on the thread that later
			// draws with it; the lock on the instance keeps setSmoothAll and drawFrame from using
			// the builder or smoother while they are swapped.
			void createResources(final int width, final int height, final SurfaceTexture tex) {
				executor.submit(new Runnable() {

					@Override
					public void run() {
						synchronized (DrawingArea4.this) {
							// Releasing the previous set first means a resize replaces every GPU
							// object; the new builder also drops any stroke in progress.
							freeResources();

							pathBuilder = createPathBuilder();
							pathStride = pathBuilder.getStride();

							EGLConfiguration config = new EGLConfiguration(8, 8, 8, 8, 8, 8);

							inkCanvas = InkCanvas.create(tex, config);
							// The view layer is the one shown on screen; the other three are
							// offscreen layers of the same size.
							viewLayer = inkCanvas.createViewLayer(width, height);
							backgroundLayer = inkCanvas.createLayer(width, height);
							drawingLayer = inkCanvas.createLayer(width, height);
							tempLayer = inkCanvas.createLayer(width, height);

							strokeBrush = new SolidColorBrush();
							strokePaint = new StrokePaint(strokeBrush);

							strokePaint.setColor(Color.RED);
							strokePaint.setWidth(Float.NaN);


							strokeRenderer = new StrokeRenderer(inkCanvas, strokePaint, pathStride, width, height);
							smoothener = new MultiChannelSmoothener(pathBuilder.getStride());

							// Without smoothAll every channel from 2 upward is smoothed; with a
							// stride of 4, for example, channels 2 and 3 are smoothed and 0 and 1
							// are not.
							if (smoothAll) {
								for (int i = 0; i < pathBuilder.getStride(); ++i) {
									smoothener.enableChannel(i);
								}
							} else {
								for (int i = 0; i < pathBuilder.getStride(); ++i) {
									smoothener.disableChannel(i);
								}
								for (int i = 2; i < pathBuilder.getStride(); ++i) {
									smoothener.enableChannel(i);
								}

							}


							// updateDrawingBitmap posts to this same single worker, so its
							// rendering runs only after this task ends; the writePixels below
							// uploads the bitmap as it stands now.
							recreateDrawingBitmap(width, height);
							updateDrawingBitmap();
							inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight());
							drawFrame();
							// A background set before the surface existed is loaded again into the
							// new background layer.
							if (backgroundBitmap != null) {
								setBackgroundBitmap(backgroundBitmap);
							}
							// The toolbar gets undo and redo control only once resources exist;
							// freeResources withdraws it again.
							if (drawingToolbar != null) {
								drawingToolbar.setStrokeModifierInterface(modifierInterface);
							}
						}


					}

				});
			}

			@Override
			public void onSurfaceTextureSizeChanged(final SurfaceTexture tex, final int width, final int height) {
				createResources(width, height, tex);
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// After destroy the executor is gone and destroy has already queued freeResources.
				if (executor == null) {
					return true;
				}
				// Freeing is queued behind pending work and the executor is drained for up to five
				// seconds, so GPU objects are released before returning true, which lets the
				// TextureView release the SurfaceTexture itself.
				executor.submit(new Runnable() {

					@Override
					public void run() {
						freeResources();
					}

				});
				executor.shutdown();
				try {
					executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A fresh one-thread executor lets the view work again if a new surface arrives.
				executor = Executors.newFixedThreadPool(1);
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

		});
		// Each event goes to the worker through the shared buildPath runnable while the UI thread
		// waits, so events are handled one at a time, in order, and each is read before onTouch
		// returns.
		drawingArea.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				// Submitting while holding signal means the worker cannot notify before wait
				// starts, because it needs the same monitor to notify.
				synchronized (signal) {
					buildPath.setEvent(event);
					executor.submit(buildPath);
					try {
						signal.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		});
		// The starting strokes become history entry 0, the state that undo stops at.
		ArrayList<Stroke> startStrokes = new ArrayList<>();
		for (Stroke st : this.currentDrawing.getStrokes()) {
			startStrokes.add(st);
		}
		historyStack.add(startStrokes);
	}

	@Override
	public void destroy() {
		if (executor != null && !executor.isShutdown()) {
			executor.submit(new Runnable() {

				@Override
				public void run() {
					freeResources();
				}
			});
			executor.shutdown();
		}
		if (drawingToolbar != null) {
			drawingToolbar.setStrokeModifierInterface(null);
		}
		executor = null;
		builder = null;
		currentDrawing = null;
		backgroundBitmap = null;
		if (mainLayout != null) {
			mainLayout.removeAllViews();
		}
		if (drawingArea != null) {
			drawingArea.setOnTouchListener(null);
		}
		drawingArea = null;
		mainLayout = null;
	}

	@Override
	protected void finalize() {
		destroy();
	}

	@Override
	public Drawing getCurrentDrawing() {
		return currentDrawing;
	}

	@Override
	public View getMainView() {
		return mainLayout;
	}

	private void postRunnable(Runnable r) {
		executor.submit(r);
	}

	/**
	 * Kept so that createResources can load it again after the surface is recreated.
	 */
	private Bitmap backgroundBitmap = null;

	@Override
	public void setBackgroundBitmap(final Bitmap bmp) {
		backgroundBitmap = bmp;
		executor.submit(new Runnable() {

			@Override
			public void run() {
				inkCanvas.loadBitmap(backgroundLayer, bmp, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

				composeLayers(tempLayer, true);
				inkCanvas.invalidate();
			}
		});
	}


	BuildPathRunnable buildPath = new BuildPathRunnable();
	/**
	 * One instance serves every event; reusing it relies on onTouch waiting for each run to notify
	 * before the next event is set.
	 */
	class BuildPathRunnable implements Runnable {
		private MotionEvent event;
		public void setEvent(MotionEvent event) {
			this.event = event;
		}

		@Override
		public void run() {

			// The notify is in finally so that the waiting UI thread is released even when
			// building or drawing throws.
			try {
				buildPath(event, null);
				drawFrame();
			} finally {
				synchronized (signal) {
					signal.notify();
				}
			}
		}


	}

	private Object signal = new Object();

	/**
	 * Adds one touch event to the path, smooths the part it produces, and either saves the stroke
	 * on lift or builds a preliminary path that drawFrame draws after the finished points. Cancel
	 * and multi-pointer actions are ignored.
	 */
	private void buildPath(final MotionEvent event, View src) {

		if (event.getAction() != MotionEvent.ACTION_DOWN
				&& event.getAction() != MotionEvent.ACTION_MOVE
				&& event.getAction() != MotionEvent.ACTION_UP) {
			return;
		}


		Phase evt = PathUtils.getPhaseFromMotionEvent(event);
		FloatBuffer path;
		int pathSize = 0;
		// Copied once so that both smoothing steps for this event use the same setting.
		final boolean applySmoothing = doSmoothing;

		// A new stroke resets the smoother and renderer and takes the pen as it is at touch-down;
		// toolbar changes made mid-stroke apply from the next stroke.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			smoothener.reset();
			strokeRenderer.reset();

			if (drawingToolbar != null) {
				currentPen = drawingToolbar.getCurrentSettings();
			}
			final float strokeWidth = currentPen.getWidth();
			// For a variable pen of width 10 the first two width values are 2 and 20; a constant
			// pen passes the width itself for all four.
			if (currentPen.isVariableWidth()) {
				pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width, strokeWidth / 5f, strokeWidth * 2, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1.0f, false);
			} else {
				// set constant width path builder
				pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width, strokeWidth, strokeWidth, strokeWidth, strokeWidth, PathBuilder.PropertyFunction.Power, 1.0f, false);
			}
			strokePaint.setColor(currentPen.getColor());
			Log.d(this.getClass().getName(), "strokeColor: " + Integer.toHexString(currentPen.getColor()));
			strokeRenderer.setStrokePaint(strokePaint);
			if (currentPen.isEraser()) {
				strokeErasing = true;
			} else {

				strokeErasing = false;
			}
		}
		path = pathBuilder.addPoint(evt, event.getX(), event.getY(), event.getEventTime());
		// A part size of zero skips smoothing and appending for this event.
		pathSize = pathBuilder.getPathPartSize();

		if (pathSize > 0) {
			if (applySmoothing) {
				SmoothingResult smoothPath = smoothener.smooth(path, pathSize, evt == Phase.END);
				pathBuilder.addPathPart(smoothPath.getSmoothedPoints(), smoothPath.getSize());
			} else {
				pathBuilder.addPathPart(path, pathSize);
			}
		}

		boolean hasFinished = pathBuilder.hasFinished();
		// A stroke is saved on lift or whenever the builder reports it finished; its outline is
		// built from the whole path buffer and stored with a copy of the pen. When no boundary
		// results, nothing is added and no history entry is made.
		if (event.getAction() == MotionEvent.ACTION_UP || hasFinished) {

			BoundaryBuilder bb = new BoundaryBuilder();
			bb.addPath(pathBuilder.getPathBuffer(), pathBuilder.getPathSize(), pathBuilder.getStride());
			Boundary boundary = bb.getBoundary();
			smoothener.reset();
			if (boundary != null) {
				addBoundaryToDrawing(new PenSettings(currentPen), boundary);
			}
		} else {
			// The preliminary path is smoothed as a closed piece on its own and kept apart from
			// the saved path.
			if (applySmoothing) {
				FloatBuffer preliminaryPath = pathBuilder.createPreliminaryPath();
				SmoothingResult smoothPrelimiharyPath = smoothener.smooth(preliminaryPath, pathBuilder.getPreliminaryPathSize(), true);

				pathBuilder.finishPreliminaryPath(smoothPrelimiharyPath.getSmoothedPoints(), smoothPrelimiharyPath.getSize());
			} else {
				FloatBuffer preliminaryPath = pathBuilder.createPreliminaryPath();
				pathBuilder.finishPreliminaryPath(preliminaryPath, pathBuilder.getPreliminaryPathSize());
			}
		}
	}

	/**
	 * Draws the points added since the last update plus the preliminary path. Normally it blends
	 * background, drawing layer and stroke into tempLayer within the updated area only, then
	 * copies tempLayer to the view; in eraser mode the stroke erases directly from drawingLayer
	 * and the view is recomposed.
	 */
	private void drawFrame() {


			inkCanvas.setTarget(viewLayer);
			if (!strokeErasing) {
				inkCanvas.setTarget(tempLayer);
			} else {
				inkCanvas.setTarget(drawingLayer);
			}

			synchronized (strokeRenderer) {
				// Holding the instance lock keeps createResources from replacing the path builder
				// while its buffers are read.
				synchronized (this) {

					strokeRenderer.drawPoints(pathBuilder.getPathBuffer(), pathBuilder.getPathLastUpdatePosition(), pathBuilder.getAddedPointsSize(), false);
					// render finished preliminary path into stroke
					strokeRenderer.drawPrelimPoints(pathBuilder.getPreliminaryPathBuffer(), 0, pathBuilder.getFinishedPreliminaryPathSize());
				}

				if (!strokeErasing) {
					inkCanvas.setTarget(tempLayer, strokeRenderer.getStrokeUpdatedArea());

					inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
					inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
					strokeRenderer.blendStrokeUpdatedArea(tempLayer, BlendMode.BLENDMODE_NORMAL);
					inkCanvas.setTarget(viewLayer);
					inkCanvas.drawLayer(tempLayer, BlendMode.BLENDMODE_OVERWRITE);

				} else {
					// Erase the stroke from the drawing layer.
					strokeRenderer.blendStrokeUpdatedArea(drawingLayer, BlendMode.BLENDMODE_ERASE);
					// Compose background and drawing layer onto the view layer.
					inkCanvas.setTarget(viewLayer);
					inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
					inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);

				}
			}
			inkCanvas.invalidate();
	}

	/**
	 * Each boundary loop becomes one Curve: point 0 of the first segment is its start, and every
	 * segment adds a cubic from its points 1 to 3, so a loop of n segments gives n cubics.
	 */
	private void addBoundaryToDrawing(PenSettings penSettings, Boundary boundary) {
		LinkedList<Curve> curves = new LinkedList<>();
		for (Iterable loop : boundary) {
			Curve tmp = new Curve();

			boolean setStart = true;
			for (PointF[] segment : (Iterable<PointF[]>) loop) {
				if (setStart) {
					tmp.setStartPoint(new de.brilaro.renreria.model.PointF(segment[0].x, segment[0].y));
					setStart = false;
				}
				tmp.addCubic(segment[1].x, segment[1].y, segment[2].x, segment[2].y, segment[3].x, segment[3].y);
			}
			curves.add(tmp);
		}
		Stroke s = new Stroke(new PenSettings(penSettings), curves);
		// add stroke to drawing
		synchronized (currentDrawing) {
			// Adding, queueing the redraw and taking the snapshot all happen under the drawing
			// lock that undo and redo also take.
			currentDrawing.addStroke(s);
			updateDrawingBitmap();
			// UPDATE HISTORY
			addNewHistorySnapshot();
		}
		if (drawingToolbar != null) {
			drawingToolbar.updateView();
		}
	}

	// HISTORY STACK TOOLS
	int historyPointer = 0;
	private ArrayList<ArrayList<Stroke>> historyStack;

	/**
	 * With snapshots 0 to 3 and the pointer at 1 after two undos, a new action moves the pointer
	 * to 2, removes entries 3 and 2, and appends the new state as entry 2.
	 */
	private void addNewHistorySnapshot() {
		historyPointer++; // increase pointer as curr state was not undone
		// remove fut history when an action is applied (like most undo/redo
		// functions)
		for (int i = historyStack.size() - 1; i >= historyPointer; i--) {
			historyStack.remove(i);
		}
		// copy the stroke list as the drawing's list will be modified
		ArrayList<Stroke> cpyStrokes = new ArrayList<>();
		for (Iterator<Stroke> iterator = currentDrawing.getStrokes().iterator(); iterator.hasNext(); ) {
			Stroke st = iterator.next();
			cpyStrokes.add(st);
		}
		historyStack.add(cpyStrokes);
	}

	/**
	 * Given to the toolbar once resources exist; every method locks currentDrawing, the lock held
	 * while strokes are added.
	 */
	StrokeModifierInterface modifierInterface = new StrokeModifierInterface() {

		@Override
		public void undoLastAction() {
			synchronized (currentDrawing) {
				// The stored snapshot is not altered later, because getHistoryStrokes hands the
				// drawing a new list.
				if (historyPointer <= 0) {
					return;
				}
				historyPointer--;
				currentDrawing.setStrokes(getHistoryStrokes()); // copy elements
				// and set current
				// strokes
				updateDrawingBitmap();
			}
		}

		@Override
		public void redoLastAction() {
			synchronized (currentDrawing) {
				// Redo needs a later snapshot, that is, the pointer below size minus one.
				if (historyPointer >= (historyStack.size() - 1)) {
					return;
				}
				historyPointer++;
				currentDrawing.setStrokes(getHistoryStrokes()); // copy elements
				// and set current
				// strokes
				updateDrawingBitmap();
			}
		}

		@Override
		public boolean canUndo() {
			synchronized (currentDrawing) {
				return historyPointer > 0;
			}
		}

		@Override
		public boolean canRedo() {
			synchronized (currentDrawing) {
				return historyPointer < (historyStack.size() - 1);
			}
		}

		@Override
		public void deleteAllStrokes() {
			synchronized (currentDrawing) {
				// Clearing an empty drawing records nothing; otherwise the in-place clear leaves
				// earlier snapshots intact, since they are separate lists, so undo restores them.
				if (currentDrawing.getStrokes().isEmpty()) {
					return;
				}
				currentDrawing.getStrokes().clear();
				updateDrawingBitmap();
				addNewHistorySnapshot();
			}
		}

	};

	/**
	 * Each GPU object is disposed only when present and not yet disposed, then nulled, so repeated
	 * calls do nothing more. The canvas goes last, after the renderer and layers created from it.
	 */
	void freeResources() {
		Log.d(this.getClass().getName(), "freeResources()");
		if (drawingToolbar != null) {
			drawingToolbar.setStrokeModifierInterface(null);
		}
		if (strokeRenderer != null && !strokeRenderer.isDisposed()) {
			strokeRenderer.dispose();
		}
		strokeRenderer = null;
		if (drawingLayer != null && !drawingLayer.isDisposed()) {
			drawingLayer.dispose();
		}
		drawingLayer = null;
		if (backgroundLayer != null && !backgroundLayer.isDisposed()) {
			backgroundLayer.dispose();
		}
		backgroundLayer = null;
		if (viewLayer != null && !viewLayer.isDisposed()) {
			viewLayer.dispose();
		}
		viewLayer = null;
		if (tempLayer != null && !tempLayer.isDisposed()) {
			tempLayer.dispose();
		}
		tempLayer = null;
		if (inkCanvas != null && !inkCanvas.isDisposed()) {
			inkCanvas.dispose();
		}
		inkCanvas = null;
		drawingBitmap = null;
		smoothener = null;
		strokePaint = null;
		strokeBrush = null;

	}

	/**
	 * Frees the old bitmap's pixels before making a full-surface ARGB_8888 bitmap.
	 */
	private void recreateDrawingBitmap(int w, int h) {
		if (drawingBitmap != null && !drawingBitmap.isRecycled()) {
			drawingBitmap.recycle();
		}
		drawingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void updateDrawingBitmap() {
		postRunnable(new Runnable() {

			@Override
			public void run() {
				if (drawingBitmap == null) {
					return;
				}
				// render strokes on the bitmap
				drawingBitmap.eraseColor(Color.TRANSPARENT);
				// Canvas
				Canvas cnv = new Canvas(drawingBitmap);
				AndroidCanvas canvas = new AndroidCanvas(cnv);

				// draw all strokes from the model on the canvas
				// (image in ram)
				synchronized (currentDrawing) {
					currentDrawing.draw(canvas);
				}

				inkCanvas.setTarget(drawingLayer);
				inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingLayer.getWidth(), drawingLayer.getHeight());
				composeLayers(tempLayer, true);
				inkCanvas.invalidate();

			}

		});

		if (drawingToolbar != null) {
			drawingToolbar.updateView();
		}
	}

	/**
	 * A new list with the strokes of the snapshot at historyPointer; the Stroke objects themselves
	 * are shared.
	 */
	private ArrayList<Stroke> getHistoryStrokes() {
		ArrayList<Stroke> res = new ArrayList<>();
		for (Iterator<Stroke> iterator = historyStack.get(historyPointer).iterator(); iterator.hasNext(); ) {
			Stroke st = iterator.next();
			res.add(st);
		}
		return res;
	}

	@Override
	public void setSmoothAll(boolean doted) {
		synchronized (this) {
			if (doted) {
				for (int i = 0; i < pathStride; ++i) {
					smoothener.enableChannel(i);
				}
			} else {
				for (int i = 0; i < pathStride; ++i) {
					smoothener.disableChannel(i);
				}
				if (pathStride == 3) { // keep smoothing channel 2
					smoothener.enableChannel(2);
				}
			}
			smoothAll = doted;
		}
	}

	/**
	 * Keeps the snapshot at the pointer and drops those above it: size 5 with the pointer at 2
	 * leaves 3 entries.
	 */
	public void clearUndoCache() {
		synchronized (historyStack) {
			for (int i = historyStack.size() - 1; i > historyPointer; i--) {
				historyStack.remove(i);
			}
		}
	}

	@Override
	public boolean getSmoothAll() {
		return smoothAll;
	}

	/**
	 * Stores the builder in the field as well as returning it; its width range of 5 to 10 applies
	 * until a touch-down sets the pen's width.
	 */
	private SpeedPathBuilder createPathBuilder() {
		synchronized (this) {
			pathBuilder = new SpeedPathBuilder();
			pathBuilder.setNormalizationConfig(100f, 4000);
			pathBuilder.setMovementThreshold(2.0f);
			pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width, 5f, 10f, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1.0f,
					false);
			return pathBuilder;
		}
	}

	/**
	 * Overwrites result with the background, blends the drawing layer on top and optionally copies
	 * result to the view; it needs the canvas and layers to exist, and in this class it is called
	 * only from worker tasks.
	 */
	public void composeLayers(Layer result, boolean drawResultToView) {
		inkCanvas.setTarget(result);
		inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
		inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
		if (drawResultToView) {
			inkCanvas.setTarget(viewLayer);
			inkCanvas.drawLayer(result, BlendMode.BLENDMODE_OVERWRITE);
		}
	}

}
