/*
 * Turns touch input into stored vector strokes and shows them on an OpenGL surface. Touch events
 * are copied and queued as runnables; the GL thread runs the queue at the start of each frame, so
 * path building happens on that thread. Points go through a speed-based path builder and a
 * smoother. Each finished path is converted to cubic curves and added to the Drawing as a Stroke.
 * The Drawing is rasterized into a bitmap and uploaded to a layer. Every frame composites the
 * background, the committed strokes and the stroke in progress, and an undo/redo list lets strokes
 * be taken out and put back.
 */
package de.brilaro.renreria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.renreria.ink.boundary.Boundary;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathBuilder.PropertyName;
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
import com.renreria.ink.smooth.MultiChannelSmoothener;
import com.renreria.ink.smooth.MultiChannelSmoothener.SmoothingResult;

import de.brilaro.renreria.model.Curve;
import de.brilaro.renreria.model.Drawing;
import de.brilaro.renreria.model.PenSettings;
import de.brilaro.renreria.model.Stroke;
import de.brilaro.wdg.android.AndroidCanvas;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Class to encapsulate the drawing area in an object
 * 
 * The GLSurfaceView is added programmatically to a layout, and everything
 * needed to control the GLSurfaceView is encapsulated here. 
 *
 */
class DrawingArea implements IDrawingArea {
  /**
   * Surface that renders continuously and is hosted full-size inside mainLayout.
   */
  private GLSurfaceView drawingArea;
  private RelativeLayout mainLayout;
  
  /**
   * Holds the stroke currently being drawn and is replaced after each finished stroke and on every
   * surface change. The render thread reads it under the lock on DrawingArea.this.
   */
  private SpeedPathBuilder pathBuilder;

  private PenSettings currentPen = new PenSettings();
  /**
   * Floats per path point as reported by the builder; it sizes the smoother's channels and the
   * stroke renderer.
   */
  private int pathStride;
  
  private DrawingToolbar drawingToolbar = null;
  private Drawing currentDrawing;
  
  /**
   * GL objects are created in createResources on the GL thread and released in freeResources.
   */
  private InkCanvas inkCanvas;
  /**
   * On-screen target that each frame is composed into.
   */
  private Layer viewLayer;
  /**
   * Holds the bitmap given to setBackgroundBitmap.
   */
  private Layer backgroundLayer;
  /**
   * Holds the committed strokes, uploaded from drawingBitmap; an eraser stroke blends straight
   * into it.
   */
  private Layer drawingLayer;
  /**
   * Holds the non-erasing stroke in progress so it can be cleared and redrawn each frame without
   * touching drawingLayer.
   */
  private Layer tempLayer;
  
  private StrokeBrush strokeBrush;
  private StrokePaint strokePaint;
  private StrokeRenderer strokeRenderer;
  /**
   * CPU raster of currentDrawing at surface size. It is also used as its own lock so it is not
   * recycled while being drawn or uploaded.
   */
  private Bitmap drawingBitmap;
  
  /**
   * Recomputed each frame from currentPen and picks the target layer for the live stroke.
   */
  private boolean strokeErasing;
  
  private EGLDisplay eglDisplay;
  
  private MultiChannelSmoothener smoothener;
  private boolean doSmoothing = true;
  
  private Context context;
  
  public DrawingArea(Context context, DrawingToolbar parentToolbar) {
    this(context, new Drawing(), parentToolbar);
  }

  /**
   * A null drawing is replaced with an empty one. The undoer is handed to the toolbar so its
   * undo/redo controls act on this drawing.
   */
  public DrawingArea(Context context, Drawing drawing, DrawingToolbar parentToolbar) {
    this.context = context;
    drawingToolbar = parentToolbar;
    currentDrawing = drawing;
    if (currentDrawing == null) {
      currentDrawing = new Drawing();
    }
    if (drawingToolbar != null) {
      drawingToolbar.setStrokeModifierInterface(undoer);
    }
    
    mainLayout = new RelativeLayout(context);
    mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    
    drawingArea = new GLSurfaceView(context);

    pathBuilder = createPathBuilder();
    pathStride = pathBuilder.getStride();

    // Starts with every channel off except channel 2, the same state setSmoothAll(false) leaves
    // when the stride is 3.
    smoothener = new MultiChannelSmoothener(pathStride);
    for (int i=0; i<pathStride; i++) {
      smoothener.disableChannel(i);
    }
    smoothener.enableChannel(2);
    
    mainLayout.addView(drawingArea, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    
    drawingArea.setEGLContextClientVersion(2);
    drawingArea.setEGLContextFactory(new GLSurfaceView.EGLContextFactory()
    {
      @Override
      public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // OpenGLES version 2
        int[] attribList = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);
      }

      // The context is made current without a surface so freeResources can dispose GL objects;
      // only then is the context destroyed.
      @Override
      public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        eglDisplay = display;
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
        freeResources();
        egl.eglDestroyContext(display, context);
      }
    });
    drawingArea.setRenderer(new GLSurfaceView.Renderer() 
    {      
      @Override
      public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // nothing here. we load the resources later
      }
      
      // Runs on every surface size change under the lock on DrawingArea.this, so touch handling
      // never sees a half-built state. A fresh path builder discards any stroke that was in
      // progress.
      void createResources(int width, int height) {
        synchronized (DrawingArea.this) {
          freeResources();
  
          pathBuilder = createPathBuilder();
          pathStride = pathBuilder.getStride();
  
          // create new ink canvas
          inkCanvas = InkCanvas.create();
  
          viewLayer = inkCanvas.createViewLayer(width, height);
          backgroundLayer = inkCanvas.createLayer(width, height);
          drawingLayer = inkCanvas.createLayer(width, height);
          tempLayer = inkCanvas.createLayer(width, height);
  
          strokeBrush = new SolidColorBrush();
          strokePaint = new StrokePaint(strokeBrush);
          strokePaint.setColor(Color.RED);
          strokePaint.setWidth(Float.NaN);
  
          strokeRenderer = new StrokeRenderer(inkCanvas, strokePaint, pathStride, width, height);
  
          // The GL thread is already current here, so the bitmap is written to drawingLayer
          // directly; updateDrawingBitmap also queues the same upload for the next frame.
          recreateDrawingBitmap(width, height);           
          updateDrawingBitmap(); // and draw to the bitmap too
  
          inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight());
        }
      }

      @Override
      public void onSurfaceChanged(GL10 unused, int width, int height) {
        createResources(width, height);
      }

      @Override
      public void onDrawFrame(GL10 unused) {
        // The queue is copied and cleared under its lock, then run outside it. A runnable that
        // posts more work, as updateDrawingBitmap does, adds to the emptied queue and runs next
        // frame.
        List<Runnable> run;
        synchronized (controlQueue) {
          run = new ArrayList<Runnable>(controlQueue);
          controlQueue.clear();
        }
        for (Runnable r : run) {
          r.run();
        }
        
        strokePaint.setColor(currentPen.getColor());
        
        // Eraser pens render straight into drawingLayer; other pens render into tempLayer.
        if (currentPen.isEraser()) {
          strokeErasing = true;
        } else {
          strokeErasing = false;
        }
        
        // draw background layer
        inkCanvas.setTarget(viewLayer);
        // Overwrite resets the whole view to the background, so nothing from the previous frame
        // remains.
        inkCanvas.drawLayer(backgroundLayer, BlendMode.BLENDMODE_OVERWRITE);
        
        // setup target for stroke to be rendered
        if (!strokeErasing) {
        	inkCanvas.setTarget(tempLayer);
        } else {
          inkCanvas.setTarget(drawingLayer);
        }
        
        // render the stroke
        synchronized (strokeRenderer) {
          // The renderer is reset each frame and the builder's whole current path is drawn again,
          // plus the preliminary tail that reaches toward the latest touch.
          strokeRenderer.reset();
          strokeRenderer.setStrokePaint(strokePaint);
          
          // Held so buildPath cannot swap or extend pathBuilder while its buffers are read.
          synchronized (DrawingArea.this) {
            strokeRenderer.drawPoints(pathBuilder.getPathBuffer(), 0, pathBuilder.getPathSize(), false);
            strokeRenderer.drawPrelimPoints(pathBuilder.getPreliminaryPathBuffer(), 0, pathBuilder.getFinishedPreliminaryPathSize());
          }
          
          // decide to which layer to render
          if (!strokeErasing) {
            // render the layer

            inkCanvas.setTarget(viewLayer);
            // The committed layer goes first. tempLayer is then cleared only in the area the
            // stroke changed, the stroke is blended in, and the result is drawn over.
            inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
            inkCanvas.clearLayer(tempLayer, strokeRenderer.getStrokeUpdatedArea(), 0);
            strokeRenderer.blendStrokeUpdatedArea(tempLayer, BlendMode.BLENDMODE_NORMAL);
            inkCanvas.setTarget(viewLayer);
            inkCanvas.drawLayer(tempLayer, BlendMode.BLENDMODE_NORMAL);
          } else {
            // erase the current stroke from the drawing layer            
            strokeRenderer.blendStroke(drawingLayer, BlendMode.BLENDMODE_ERASE);
            inkCanvas.setTarget(viewLayer);
            inkCanvas.drawLayer(drawingLayer, BlendMode.BLENDMODE_NORMAL);
          }
        }
 
        inkCanvas.invalidate();
      }      
    });
    drawingArea.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    drawingArea.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(final View view, MotionEvent touchEvent) 
      {
        synchronized (this) {
          
          // The framework may reuse touchEvent after onTouch returns, so a copy is queued; the
          // runnable recycles it once buildPath is done.
          final MotionEvent event = MotionEvent.obtain(touchEvent);
          
          final int action = event.getAction();
          postRunnable(new Runnable() {
            @Override
            public void run() {
              buildPath(event, view); 
              event.recycle();
            }});
     
          drawingArea.requestRender();
          return true;
        }
      }
    });
  }
  
  @Override
  public Drawing getCurrentDrawing() {
    return currentDrawing;
  }
  
  @Override
  public View getMainView() {
    return mainLayout;
  }
  
  /**
   * Work for the GL thread, guarded by its own monitor and drained in onDrawFrame.
   */
  LinkedList<Runnable> controlQueue = new LinkedList<Runnable>();
  private void postRunnable(Runnable r) {
    synchronized (controlQueue) {
      controlQueue.add(r);
    }
    drawingArea.requestRender();
  }
  
  /**
   * inkCanvas may only be used on the GL thread, so loading is deferred to the next frame; bmp
   * must stay valid until then.
   */
  @Override
  public void setBackgroundBitmap(final Bitmap bmp) {
    synchronized (controlQueue) {
      controlQueue.add(new Runnable() {
        @Override
        public void run() {
          inkCanvas.loadBitmap(backgroundLayer, bmp, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        }
      });
    }
    drawingArea.requestRender();
  }
  
  /**
   * Runs on the GL thread from the queue, and only for DOWN, MOVE and UP; other actions leave the
   * path unchanged. DOWN resets the smoother and configures width from the pen. Every event adds a
   * point, and any new path part is smoothed and appended. While drawing continues, a preliminary
   * tail is built; on UP or once the builder finishes, the stroke is stored and the builder
   * replaced.
   */
  private void buildPath(final MotionEvent event, View view)
  {
    if ((event.getAction() != MotionEvent.ACTION_DOWN &&
        event.getAction() != MotionEvent.ACTION_MOVE &&
        event.getAction() != MotionEvent.ACTION_UP)) return;
    final Phase phase = PathUtils.getPhaseFromMotionEvent(event);
    
    // Read once so a whole event uses one smoothing choice.
    final boolean doSmoothing = this.doSmoothing;

    synchronized (DrawingArea.this) 
    {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        smoothener.reset();
        
        if (drawingToolbar != null) {
          // The pen is sampled only at DOWN, so toolbar changes take effect from the next stroke.
          currentPen = drawingToolbar.getCurrentSettings();
        }
        float penWidth = currentPen.getWidth();
        
        // set properties on the path builder (e.g. for width, pressure, ...)
        if (currentPen.isVariableWidth()) {
          // Variable width spans penWidth/5 to penWidth*2, for example 2 to 20 for a pen of 10.
          // The fixed branch sets all four values to penWidth, so width stays constant.
          pathBuilder.setPropertyConfig(PropertyName.Width, penWidth/5, penWidth*2, Float.NaN, Float.NaN, 
            PathBuilder.PropertyFunction.Power, 1.0f, false);          
        } else {
          pathBuilder.setPropertyConfig(PropertyName.Width, penWidth, penWidth, penWidth, penWidth, 
            PathBuilder.PropertyFunction.Power, 1.0f, false);
        }
        
        int stride = pathBuilder.getStride();
      }      

      // add raw points from input to path builder
      FloatBuffer points = pathBuilder.addPoint(phase, event.getX(), event.getY(), event.getEventTime());

      // get number of generated path points
      int pathPartSize = pathBuilder.getPathPartSize();
      // Some events produce no new path points, for example movement under the builder's
      // threshold, and nothing is appended then.
      if (pathPartSize > 0) {
        if (doSmoothing) {
          // smooth the path
          SmoothingResult result = smoothener.smooth(points, pathPartSize, phase == Phase.END);

          // add the smoothed points back to the path builder
          pathBuilder.addPathPart(result.getSmoothedPoints(), result.getSize());            
        } else {
          pathBuilder.addPathPart(points, pathPartSize);
        }
      }

      // check if the path processing finished           
      boolean pathFinished = pathBuilder.hasFinished();
      // The preliminary tail is only rebuilt while the stroke is still open; it is smoothed with
      // the finishing flag set because it ends at the latest point.
      if (event.getAction() != MotionEvent.ACTION_UP && !pathFinished) {
        if (doSmoothing) {
          // get the preliminary path
          points = pathBuilder.createPreliminaryPath();

          // create smoothing result
          SmoothingResult prelResult = smoothener.smooth(points, pathBuilder.getPreliminaryPathSize(), true);

          // and finish preliminary path
          pathBuilder.finishPreliminaryPath(prelResult.getSmoothedPoints(), prelResult.getSize());          
        } else {
          // get the preliminary path
          points = pathBuilder.createPreliminaryPath();

          // and finish preliminary path
          pathBuilder.finishPreliminaryPath(points, pathBuilder.getPreliminaryPathSize());          
        }
      } else {
        // path has finished -> create path boundary
        Thread t = new Thread(new Runnable() {
          
          @Override
          public void run() {
            BoundaryBuilder bb = new BoundaryBuilder();
            bb.addPath(pathBuilder.getPathBuffer(), pathBuilder.getPathSize(), pathBuilder.getStride());
            Boundary boundary = bb.getBoundary();
            
            if (boundary != null) {
              addBoundaryToDrawing(new PenSettings(currentPen), boundary);
            }
          }
        });
        t.start();
        try {
          t.join();
        } catch (InterruptedException e) {
          return;
        }
        
        // and reset our array of stroke points
        smoothener.reset();
        // Once replaced, the finished path is no longer rendered live; it appears through the
        // drawing bitmap.
        pathBuilder = createPathBuilder();
      }
    }
  }
  
  /**
   * Each contour becomes one Curve. Each segment is four points: start, two controls, end. Only
   * the first segment's start is kept, so segments [A,B,C,D] then [D,E,F,G] give start A, cubic B
   * C D, then cubic E F G. The pen is copied for the stored stroke.
   */
  private void addBoundaryToDrawing(PenSettings pen, Boundary boundary) {
    LinkedList<Curve> curves = new LinkedList<Curve>();
    for (final Iterable contour : boundary) {
      Curve curve = new Curve();
      
      boolean isFirst = true;
      for (final PointF[] points : (Iterable<PointF[]>) contour) {
        if (isFirst) {
          curve.setStartPoint(new de.brilaro.renreria.model.PointF(points[0].x, points[0].y));
          isFirst = false;
        }
        curve.addCubic(points[1].x, points[1].y, points[2].x, points[2].y, points[3].x, points[3].y);           
      }
      
      curves.add(curve);
    }
    
    Stroke stroke = new Stroke(new PenSettings(pen), curves);
    // Same lock as the undoer, so adding a stroke and undo/redo do not interleave; a new stroke
    // empties the redo list.
    synchronized (currentDrawing) {
      currentDrawing.addStroke(stroke);
      // and redraw the current drawing to the bitmap
      updateDrawingBitmap();
      removedStrokes.clear();
    }
    
    if (drawingToolbar != null) {
      drawingToolbar.updateView();
    }
  }
  
  /**
   * Must run on the GL thread with the context current. Nulled fields make a repeated call do
   * nothing.
   */
  void freeResources() {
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

    if (drawingBitmap != null) {
      // Locked so a concurrent updateDrawingBitmap does not draw into a bitmap being recycled.
      synchronized (drawingBitmap) {
        if (!drawingBitmap.isRecycled()) {
          drawingBitmap.recycle();
        }
      }
    }
    drawingBitmap = null;
  }
  
  /**
   * Drops the old bitmap before creating an ARGB_8888 one at the new surface size.
   */
  private void recreateDrawingBitmap(int width, int height) {
    if (drawingBitmap != null) {
      synchronized (drawingBitmap) {
        if (!drawingBitmap.isRecycled()) {
          drawingBitmap.recycle();
        }
      }
    }
    drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
  }
  
  /**
   * Redraws the current drawing into the drawingBitmap and then queues up
   * the upload of that bitmap to the drawing layer for the GL thread
   */
  @Override
  public void updateDrawingBitmap() {
    // Taken into a local because freeResources can null the field meanwhile.
    final Bitmap bitmap = drawingBitmap;
    if (bitmap != null) {
      synchronized (bitmap) {
        if (!bitmap.isRecycled()) {
          bitmap.eraseColor(0);
          // The drawing is scaled to the current view size before each redraw.
          currentDrawing.rescale(drawingArea.getWidth(), drawingArea.getHeight());
          AndroidCanvas canvas = new AndroidCanvas(new Canvas(bitmap)); 
          currentDrawing.draw(canvas);
        }
      }
    }
    
    // The runnable reads drawingBitmap when it runs, so it uploads whichever bitmap is current
    // then. Clearing tempLayer drops live-stroke pixels that the new upload already contains.
    postRunnable(new Runnable() {
      @Override
      public void run() {
        synchronized (drawingBitmap) {
          inkCanvas.setTarget(drawingLayer);
          inkCanvas.writePixels(drawingLayer, drawingBitmap, 0, 0, 0, 0, drawingBitmap.getWidth(), drawingBitmap.getHeight());
          inkCanvas.clearLayer(tempLayer, 0);     
        }
      }
    });
    
    if (drawingToolbar != null) {
      drawingToolbar.updateView();
    }
    
    drawingArea.requestRender();
  }
  
  /**
   * True enables every channel; false disables all and re-enables channel 2 only when the stride
   * is 3.
   */
  @Override
  public void setSmoothAll(boolean smoothAll) {
    synchronized (this) {
      if (smoothAll) {
        for (int i = 0; i < pathStride; i++) 
        {
          smoothener.enableChannel(i);
        }        
      } else {
        for (int i = 0; i < pathStride; i++) 
        {
          smoothener.disableChannel(i);
        }
        if (pathStride == 3) 
        {
          smoothener.enableChannel(2);
        }
      }
      this.smoothAll = smoothAll;
    }
  }
  
  /**
   * Reported by getSmoothAll and set only by setSmoothAll.
   */
  private boolean smoothAll = false;
  
  private volatile boolean waitForFrame = false;
  
  /**
   * Redo stack whose last element is the most recently removed stroke, guarded by the
   * currentDrawing lock in the undoer.
   */
  LinkedList<Stroke> removedStrokes = new LinkedList<Stroke>();
  DrawingToolbar.StrokeModifierInterface undoer = new DrawingToolbar.StrokeModifierInterface() {
    @Override
    public void undoLastAction() {
      synchronized (currentDrawing) {
        ArrayList<Stroke> strokes = currentDrawing.getStrokes();
        if (strokes.isEmpty()) {
          return;
        }
        
        Stroke last = strokes.get(strokes.size() - 1);
        removedStrokes.add(last);
        strokes.remove(strokes.size()-1);
        updateDrawingBitmap();        
      }
    }
    @Override
    public void redoLastAction() {
      // Puts the most recently removed stroke back at the end of the drawing.
      synchronized (currentDrawing) {
        if (removedStrokes.isEmpty()) {
          return;
        }
        
        Stroke last = removedStrokes.getLast();
        removedStrokes.removeLast();
        currentDrawing.addStroke(last);
        updateDrawingBitmap();
      }
    }
    @Override
    public boolean canRedo() {
      synchronized (currentDrawing) {
        return !removedStrokes.isEmpty();
      }
    }
    @Override
    public boolean canUndo() {
      synchronized (currentDrawing) {
        return !currentDrawing.getStrokes().isEmpty();
      }
    }
    @Override
    public void deleteAllStrokes() {
      synchronized (currentDrawing) {
        ArrayList<Stroke> all = currentDrawing.getStrokes();
        if (all.isEmpty()) {
          return;
        }
        removedStrokes.addAll(all);
        all.clear();
        updateDrawingBitmap();
      }
    }
  };
  
  /**
   * Empties the redo stack so redoLastAction and canRedo find nothing to restore.
   */
  public void clearUndoCache() {
    synchronized (removedStrokes) {
      removedStrokes.clear();
    }
  }
  
  @Override
  public boolean getSmoothAll() {
    return smoothAll;
  }
  
  /**
   * Also assigns the field itself. It applies fixed defaults: normalization 100 to 4000, movement
   * threshold 2 and width 5 to 10, which buildPath overrides at each DOWN.
   */
  private SpeedPathBuilder createPathBuilder() {
    synchronized (this) {
      pathBuilder = new SpeedPathBuilder();
      pathBuilder.setNormalizationConfig(100.0f, 4000.0f);
      pathBuilder.setMovementThreshold(2.0f);
      pathBuilder.setPropertyConfig(PropertyName.Width, 5.0f, 10.0f, Float.NaN, Float.NaN, 
        PathBuilder.PropertyFunction.Power, 1.0f, false);  
      return pathBuilder;
    }
  }
  
  /**
   * Nothing to release here; GL cleanup happens in the context factory's destroyContext.
   */
  @Override
  public void destroy() {
  }

}
