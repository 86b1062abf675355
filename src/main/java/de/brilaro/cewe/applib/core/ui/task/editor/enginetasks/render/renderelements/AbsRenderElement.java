/*
 * Drives one editor element from frame to frame. A caller asks isPrepareNeeded and, if it is true,
 * calls prepare, which runs doPrepare under the preparation lock to fill a pinned bitmap and
 * records the scale and key it used. render, called for each frame, steps the animation, picks a
 * placeholder or draws the pinned or high resolution bitmap, and returns true while more frames
 * are needed. isHighResNeeded and renderHighRes add a sharper buffer, which render uses only at
 * exactly its scale. Most state is in volatile fields and the preparing threads are in a locked
 * set, so preparation can run on other threads than drawing. destroy either releases at once or
 * lets render fade the element out and then release it.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;

import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import std.concurrent.TransferableLock;
import std.datasource.DSHandle;

/**
 * Base of all render elements. It owns the element's life cycle (prepare, ready, error,
 * destroyed), the preparation locks, the high resolution buffer and the animation of the
 * element's geometry and alpha. Subclasses render the content: into the prepared bitmap
 * (doPrepare), from it (renderClipped / renderAsOverlay) and in high resolution.
 * <p>
 * Coordinates: render() moves the canvas into the element (origin at its top left, rotated with
 * it) and scales it so that one unit is one pixel of the bitmap the subclass draws.
 */
public abstract class AbsRenderElement<RObj extends RObject> implements IRenderElement, ISwapElement {

    /**
     * mState starts as null (never prepared). It goes back to null after a cancelled first
     * preparation or a cleared error. It stays RENDER_READY during a preparation that
     * shouldDoPrepareAsUpdate allows to run as an update.
     */
    public enum State {PREPARING, RENDER_READY, ERROR, DESTROYED}

    /**
     * Told about long running steps of an element, e.g. to show progress.
     */
    public interface ObserverInterface {
        enum ObservableEvent {EVT_START_COMPUTING_EFFECT_PREVIEW, EVT_FINISHED_COMPUTING_EFFECT_PREVIEW}

        void onEvent(AbsRenderElement<?> element, ObservableEvent event);
    }

    /**
     * Upper limits in pixels for the longest side of the pinned and high resolution bitmaps. They
     * are read only through getMaxResPinned and getMaxResHighRes, which subclasses may override.
     */
    private static final int MAX_RES_PINNED = 2048;
    private static final int MAX_RES_HIGHRES = 4096;
    /**
     * Guards the lazily created release executor that all elements share.
     */
    private static final Object sDestroyExecutorLock = new Object();
    private static ExecutorService sDestroyExecutor;

    protected final IGraphics mGraphics;
    protected final ImageCache mAsyncCache;
    protected final DSHandle mDSHandleBase;
    /**
     * Replaced by updateRenderObject, possibly from another thread. Methods that read several of
     * its values copy it into a local first so they see a single object.
     */
    private volatile RObj mObj;

    /**
     * Threads that currently prepare this element; cancelPreparation interrupts them.
     */
    protected final Set<Thread> mPreparingThreads = new HashSet<>();
    /**
     * Held by prepare for the whole preparation, so preparations of one element never overlap.
     */
    private final ReentrantLock mPreparationLock = new ReentrantLock();
    private final TransferableLock mPreparationMetaLock = new TransferableLock();
    /**
     * Holds the last high resolution buffer. It is invalidated whenever content, orientation or
     * the pinned bitmap changes.
     */
    private final HighRes mHighRes;
    /**
     * Current animated geometry, alpha and inner matrix. The getters read it instead of the object
     * while animations are enabled.
     */
    private final RenderElementAnimation mAnimation = new RenderElementAnimation();
    /**
     * Guarded by its own monitor.
     */
    private final List<ObserverInterface> mObservers = new ArrayList<>();

    /**
     * Key of the last preview put into the prepare cache, null if none.
     */
    protected Integer mLastPrepareKey;
    protected volatile boolean mForceDrawEmptyPlaceholder;
    protected volatile ISwapElement mSwapRenderElement;

    private volatile State mState;
    private volatile Throwable mError;
    /**
     * Key of the last successful preparation. isPrepareNeeded compares the current key against it.
     */
    private volatile Integer mPreparedKey;
    /**
     * Scale of the pinned bitmap. render scales the canvas by its inverse so the bitmap covers the
     * element.
     */
    private volatile float mPreparedScale = 1f;
    /**
     * Makes the next isPrepareNeeded return true and makes prepare bypass the cache.
     */
    private volatile boolean mForceUpdate;
    /**
     * Set by setForceUpdate(true) and setBorderSettingsPreview. Cleared by a successful prepare
     * and by invalidateBuffer.
     */
    private volatile boolean mBufferInvalid;
    private volatile boolean mForceHighRes;
    private volatile boolean mForceDrawLoadingPlaceholder;
    private volatile boolean mDrawEmptyPlaceholders = true;
    private volatile boolean mDrawEmptyBorders;
    private volatile boolean mExpensiveEffectsEnabled = true;
    private volatile BorderSettings mBorderSettingsPreview;
    private volatile boolean mVisible = true;
    /**
     * mDestroying means destruction was asked for, whether the element is still fading out or
     * already released. mDestroyed means doDestroy has run. mDestroyAnim selects the fade.
     */
    private volatile boolean mDestroying;
    private volatile boolean mDestroyed;
    private volatile boolean mDestroyAnim;
    private volatile boolean mAnimationsEnabled;
    private volatile boolean mAnimationRunning;
    private volatile boolean mContentAnimEnabled = true;
    /**
     * Cleared by stepAnimation once the animation stops.
     */
    private volatile boolean mHideEmptyPlaceholderTillAnimStops;
    private volatile int mRenderOrder;
    private volatile DrawOnTopMode mDrawOnTopMode = DrawOnTopMode.MODE_NONE;
    private volatile de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation mProjectOrientation;

    public AbsRenderElement(IGraphics graphics, ImageCache asyncCache, RObj obj, DSHandle dsHandle) {
        mGraphics = graphics;
        mAsyncCache = asyncCache;
        mObj = obj;
        mDSHandleBase = dsHandle;
        mHighRes = new HighRes(graphics);
        // Field initialisers have already run here, so the animation starts at the object's
        // geometry with a target alpha of 255.
        resetAnimationGeometry();
    }

    // ************************************************************************
    // object and geometry
    // ************************************************************************

    public RObj getObject() {
        return mObj;
    }

    /**
     * Takes a new state of the area; the next frame prepares the element again.
     */
    public void updateRenderObject(RObj renderObject) {
        // Geometry is left alone while animations are enabled, so the element animates from its
        // old place to the new one over the next frames; otherwise it jumps there at once.
        mObj = renderObject;
        mForceUpdate = true;
        // A high resolution buffer of the old content must not be drawn over the new content.
        mHighRes.invalidate();
        if (!mAnimationsEnabled) {
            resetAnimationGeometry();
        }
    }

    public void setForceUpdate(boolean forceUpdate) {
        // Passing false only clears the force flag; it leaves a pending buffer invalidation in
        // place.
        mForceUpdate = forceUpdate;
        if (forceUpdate) {
            mBufferInvalid = true;
        }
    }

    @Override
    public String getId() {
        return mObj.getId();
    }

    @Override
    public boolean isEmpty() {
        return mObj.isEmpty();
    }

    public float getLeft() {
        // The position and size getters return animated values while animations are enabled, and
        // the object's own values otherwise.
        return mAnimationsEnabled ? mAnimation.getLeft() : mObj.getLeft();
    }

    public float getTop() {
        return mAnimationsEnabled ? mAnimation.getTop() : mObj.getTop();
    }

    public float getWidth() {
        return mAnimationsEnabled ? mAnimation.getWidth() : mObj.getWidth();
    }

    public float getHeight() {
        return mAnimationsEnabled ? mAnimation.getHeight() : mObj.getHeight();
    }

    public float getRotation() {
        return mAnimationsEnabled ? mAnimation.getRotation() : mObj.getRotation();
    }

    /**
     * Rotation of the project page the element lies on.
     */
    protected float getPrjRot() {
        return mObj.getPrjRotation();
    }

    protected float getVisibleWidth() {
        return getWidth();
    }

    protected float getVisibleHeight() {
        return getHeight();
    }

    /**
     * The alpha the element shows at once or animates towards.
     */
    protected float getTargetAlpha() {
        // Zero while hidden or being destroyed. With animations the alpha fades toward it; without
        // them the element disappears at once.
        return mVisible && !mDestroying ? 255 : 0;
    }

    public int getAlpha() {
        return mAnimationsEnabled ? Math.round(mAnimation.getAlpha()) : Math.round(getTargetAlpha());
    }

    @Override
    public float getPreviewAspectRatio() {
        // A zero height returns 1 instead of dividing by zero; width 200 and height 100 give 2.
        return getHeight() == 0 ? 1 : getWidth() / getHeight();
    }

    protected static int round(float value) {
        return Math.round(value);
    }

    protected IPaint createPaint() {
        return mGraphics.createPaint();
    }

    protected IMatrix createMatrix() {
        return mGraphics.createMatrix();
    }

    protected IPaint createPaintPlaceholderLoading() {
        // Each call returns a new paint, so callers can change its width or colour without
        // affecting other drawings.
        IPaint paint = mGraphics.createPaint();
        paint.setAntiAlias(true);
        paint.setStyle(IPaint.Style.STROKE);
        paint.setColor(0x80808080);
        return paint;
    }

    // ************************************************************************
    // state
    // ************************************************************************

    public State getState() {
        return mState;
    }

    @Override
    public boolean isError() {
        return mState == State.ERROR;
    }

    @Override
    public Throwable getError() {
        return mError;
    }

    /**
     * Leaves mError as it is.
     */
    @Override
    public void setToError() {
        mState = State.ERROR;
    }

    public void resetErrorAndWarning() {
        // A null state lets isPrepareNeeded return true again; ERROR makes it return false.
        mError = null;
        if (mState == State.ERROR) {
            mState = null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    @Override
    public void setRenderOrder(int order) {
        mRenderOrder = order;
    }

    @Override
    public int getRenderOrder() {
        return mRenderOrder;
    }

    @Override
    public void setDrawingOnTop(DrawOnTopMode mode) {
        mDrawOnTopMode = mode;
    }

    @Override
    public void updateEntangledAreas() {
    }

    @Override
    public void setForceDrawLoadingPlaceholder(boolean force) {
        mForceDrawLoadingPlaceholder = force;
    }

    @Override
    public boolean isForceDrawLoadingPlaceholder() {
        return mForceDrawLoadingPlaceholder;
    }

    @Override
    public void setForceDrawEmptyPlaceholder(boolean force) {
        mForceDrawEmptyPlaceholder = force;
    }

    @Override
    public void setDrawEmptyPlaceholders(boolean draw) {
        mDrawEmptyPlaceholders = draw;
    }

    @Override
    public void setDrawEmptyBorders(boolean draw) {
        mDrawEmptyBorders = draw;
    }

    @Override
    public void setBorderSettingsPreview(BorderSettings borderSettings) {
        mBorderSettingsPreview = borderSettings;
        // Marks the buffer so isBufferInvalidateNeeded asks the owner to prepare again with the
        // new border.
        mBufferInvalid = true;
    }

    protected BorderSettings getBorderSettingsPreview() {
        return mBorderSettingsPreview;
    }

    @Override
    public void setExpensiveEffectsEnabled(boolean enabled) {
        mExpensiveEffectsEnabled = enabled;
    }

    @Override
    public boolean getExpensiveEffectsEnabled() {
        return mExpensiveEffectsEnabled;
    }

    public void addObserver(ObserverInterface observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(ObserverInterface observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    protected void notifyObservers(ObserverInterface.ObservableEvent event) {
        List<ObserverInterface> observers;
        synchronized (mObservers) {
            // Observers are copied under the lock and called outside it, so an observer may add or
            // remove observers from onEvent.
            observers = new ArrayList<>(mObservers);
        }
        for (ObserverInterface o : observers) {
            o.onEvent(this, event);
        }
    }

    // ************************************************************************
    // preparation
    // ************************************************************************

    protected MaxResPinned getMaxResPinned() {
        return new MaxResPinned(MAX_RES_PINNED);
    }

    protected MaxResHighRes getMaxResHighRes() {
        return new MaxResHighRes(MAX_RES_HIGHRES);
    }

    /**
     * The scale of the pinned bitmap for a view scale: the view scale, unless the bitmap would
     * get larger than the pinned maximum.
     */
    protected float getPinnedScale(float viewScale) {
        // Example: a 4000x1000 element at view scale 1 gives min(1, 2048/4000) = 0.512. A zero or
        // negative size keeps the view scale.
        float maxSide = Math.max(getWidth(), getHeight());
        if (maxSide <= 0) {
            return viewScale;
        }
        return Math.min(viewScale, getMaxResPinned().get() / maxSide);
    }

    /**
     * Changes whenever the rendered content changes.
     */
    protected int getRenderKey() {
        RObj obj = mObj;
        // Left and top are not part of the key, so moving an element needs no new preparation,
        // while a size, rotation or emptiness change does.
        int h = obj.getId() == null ? 0 : obj.getId().hashCode();
        h = 31 * h + Float.floatToIntBits(obj.getWidth());
        h = 31 * h + Float.floatToIntBits(obj.getHeight());
        h = 31 * h + Float.floatToIntBits(obj.getRotation());
        h = 31 * h + (obj.isEmpty() ? 1 : 0);
        return h;
    }

    /**
     * Key of a prepared bitmap: content plus resolution (a running animation prepares at the
     * same key for any scale).
     */
    protected Integer getPrepareKey(boolean animationRunning, float resScale) {
        int key = getRenderKey();
        // When an animation stops, the key gains the scale and so usually differs, which makes
        // isPrepareNeeded ask for one preparation at the right resolution.
        return animationRunning ? key : 31 * key + Float.floatToIntBits(resScale);
    }

    /**
     * Whether an empty element needs a prepared bitmap (e.g. a masked placeholder).
     */
    protected boolean needsEmptyPrepare(float resScale) {
        return false;
    }

    /**
     * True if a new preparation should keep showing the old bitmap instead of the loading
     * placeholder.
     */
    protected boolean shouldDoPrepareAsUpdate() {
        return false;
    }

    protected boolean isBufferingNeeded() {
        return true;
    }

    public boolean isRenderBufferTransparent() {
        return false;
    }

    /**
     * Renders the element into the pinned bitmap at resScale.
     */
    public abstract void doPrepare(ResScalePinned resScale, boolean useCache) throws Exception;

    @Override
    public boolean isPrepareNeeded(float scale) {
        // An element in ERROR stays there until resetErrorAndWarning, setToError's opposite,
        // clears it.
        if (isDestroyingOrDestroyed() || isPreparing() || mState == State.ERROR) {
            return false;
        }
        if (mForceUpdate || mState != State.RENDER_READY) {
            return true;
        }
        float pinnedScale = getPinnedScale(scale);
        Integer key = getPrepareKey(isAnimationRunning(), pinnedScale);
        return !key.equals(mPreparedKey);
    }

    @Override
    public void prepare(float scale, boolean useCache) throws Exception {
        if (isDestroyingOrDestroyed()) {
            return;
        }
        // The thread is registered before it takes the lock, so isPreparing is true and
        // cancelPreparation can reach it even while it waits.
        synchronized (mPreparingThreads) {
            mPreparingThreads.add(Thread.currentThread());
        }
        lockPreparation();
        // Read under the lock. A cancelled preparation restores this state.
        boolean wasReady = mState == State.RENDER_READY;
        try {
            // A ready element whose subclass allows preparing as an update stays RENDER_READY, so
            // render keeps drawing the old bitmap instead of the loading placeholder.
            if (!wasReady || !shouldDoPrepareAsUpdate()) {
                mState = State.PREPARING;
            }
            float pinnedScale = getPinnedScale(scale);
            // The key is taken from the object before doPrepare runs.
            Integer key = getPrepareKey(isAnimationRunning(), pinnedScale);
            boolean forced = mForceUpdate;
            // Cleared before doPrepare, so an updateRenderObject that arrives during the
            // preparation sets it again and the change is prepared on a later frame.
            mForceUpdate = false;
            // An empty element normally skips doPrepare but still becomes RENDER_READY with its
            // key stored.
            if (!isEmpty() || needsEmptyPrepare(pinnedScale)) {
                doPrepare(new ResScalePinned(pinnedScale), useCache && !forced);
            }
            mPreparedScale = pinnedScale;
            mPreparedKey = key;
            mBufferInvalid = false;
            // The old high resolution buffer no longer matches the new pinned content.
            mHighRes.invalidate();
            mError = null;
            mState = State.RENDER_READY;
        } catch (InterruptedException e) {
            // cancelled: prepared again on the next frame
            mState = wasReady ? State.RENDER_READY : null;
            mForceUpdate = true;
            // Clears the interrupt flag so the thread's later work is not cut short by this
            // cancellation.
            Thread.interrupted();
        } catch (Exception e) {
            // The error is recorded before it is rethrown, so render draws the error placeholder
            // and isPrepareNeeded stops asking to prepare.
            mError = e;
            mState = State.ERROR;
            throw e;
        } finally {
            unlockPreparation();
            synchronized (mPreparingThreads) {
                mPreparingThreads.remove(Thread.currentThread());
            }
            // If the element was destroyed during the preparation, DESTROYED replaces the state
            // set above.
            if (mDestroyed) {
                mState = State.DESTROYED;
            }
        }
    }

    @Override
    public boolean isPreparing() {
        synchronized (mPreparingThreads) {
            return !mPreparingThreads.isEmpty();
        }
    }

    @Override
    public boolean cancelPreparation() {
        // Only interrupts; it does not wait. Threads stop where doPrepare reacts to the interrupt.
        // Returns whether any preparation was running.
        synchronized (mPreparingThreads) {
            if (mPreparingThreads.isEmpty()) {
                return false;
            }
            for (Thread t : mPreparingThreads) {
                t.interrupt();
            }
            return true;
        }
    }

    @Override
    public void lockPreparation() {
        mPreparationLock.lock();
    }

    @Override
    public boolean tryLockPreparation() {
        return mPreparationLock.tryLock();
    }

    @Override
    public void unlockPreparation() {
        // Calling this on a thread that does not hold the lock does nothing, instead of throwing
        // IllegalMonitorStateException.
        if (mPreparationLock.isHeldByCurrentThread()) {
            mPreparationLock.unlock();
        }
    }

    @Override
    public TransferableLock getPreparationMetaLock() {
        return mPreparationMetaLock;
    }

    @Override
    public boolean isBufferInvalidateNeeded() {
        // Only a ready element that is not preparing and that buffers at all is prepared again for
        // an invalidated buffer.
        return mBufferInvalid && mState == State.RENDER_READY && !isPreparing() && isBufferingNeeded();
    }

    /**
     * Renders the prepared bitmap again at the given view scale, bypassing the caches.
     */
    @Override
    public void invalidateBuffer(float scale) {
        // prepare rethrows failures, so they are caught here and turned into the ERROR state.
        mBufferInvalid = false;
        mForceUpdate = true;
        try {
            prepare(scale, false);
        } catch (Exception e) {
            mError = e;
            mState = State.ERROR;
        }
    }

    // ************************************************************************
    // high resolution
    // ************************************************************************

    @Override
    public void setForceHighRes(boolean forceHighRes) {
        mForceHighRes = forceHighRes;
    }

    @Override
    public void clearHighRes() {
        mHighRes.invalidate();
    }

    @Override
    public void setProjectOrientation(de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation orientation) {
        // Only a real change forces a new preparation and drops the high resolution buffer.
        if (orientation != mProjectOrientation) {
            mProjectOrientation = orientation;
            mForceUpdate = true;
            mHighRes.invalidate();
        }
    }

    protected de.brilaro.cewe.wdyppm.v1.UtilWDYPPM.Orientation getProjectOrientation() {
        return mProjectOrientation;
    }

    protected boolean isHighResNeededSpecific(ResScaleHighRes res) {
        return false;
    }

    @Override
    public boolean isHighResNeeded(float scale) {
        // High resolution is never made while the element is not ready, is empty or is animating.
        if (isDestroyingOrDestroyed() || mState != State.RENDER_READY || isEmpty() || isAnimationRunning()) {
            return false;
        }
        ResScaleHighRes res = new ResScaleHighRes(scale);
        // Needed only when forced or when the subclass asks for it, and only if the last rendered
        // resolution is not equal to this one.
        if (!mForceHighRes && !isHighResNeededSpecific(res)) {
            return false;
        }
        return !res.equals(mHighRes.getRes());
    }

    protected IBitmap createHighResBuffer(HighRes highRes, ResScaleHighRes res) {
        float scale = res.get();
        // The buffer is capped at the high resolution maximum. Example: 3000x2000 units at scale 2
        // gives 6000 > 4096, so the scale becomes 2*4096/6000 ≈ 1.365 and the buffer 4096x2731,
        // while res stays 2.
        float maxSide = Math.max(getWidth(), getHeight()) * scale;
        if (maxSide > getMaxResHighRes().get()) {
            scale = scale * getMaxResHighRes().get() / maxSide;
        }
        return highRes.createBuffer(round(getWidth() * scale), round(getHeight() * scale), res);
    }

    protected void renderHighResSpecific(ICanvas canvas, ResScaleHighRes res) throws Exception {
    }

    @Override
    public void renderHighRes(float scale) throws Exception {
        if (isDestroyingOrDestroyed()) {
            return;
        }
        ResScaleHighRes res = new ResScaleHighRes(scale);
        // Each call renders into a new buffer and records res only after rendering succeeds.
        IBitmap buffer = createHighResBuffer(mHighRes, res);
        ICanvas canvas = mGraphics.createCanvas(buffer);
        renderHighResSpecific(canvas, res);
        mHighRes.setRendered(res);
    }

    /**
     * Draws the finished high resolution buffer; the canvas is in buffer pixels.
     */
    protected void renderClippedHighResBitmap(ICanvas canvas, float canvasScale, IBitmap bitmap, IPaint paint) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    // ************************************************************************
    // rendering
    // ************************************************************************

    protected void setCurrentRenderMode(RenderMode mode) {
    }

    protected abstract void renderClipped(ICanvas canvas, float resScale, int alpha) throws Exception;

    protected abstract void renderAsOverlay(ICanvas canvas, float resScale) throws Exception;

    /**
     * Draws the loading placeholder in element coordinates.
     *
     * @return true while it animates
     */
    protected boolean drawPlaceholderLoading(ICanvas canvas, float resScale) {
        // The base placeholder does not animate.
        IPaint paint = createPaintPlaceholderLoading();
        drawWireframe(canvas, resScale, paint, 1);
        return false;
    }

    protected void drawPlaceholderEmpty(ICanvas canvas, float resScale, float w, float h) {
        IPaint paint = createPaintPlaceholderLoading();
        // The canvas is in element units here, so a width of 1/resScale gives a line about one
        // pixel wide.
        paint.setStrokeWidth(1 / resScale);
        canvas.drawRect(0, 0, w, h, paint);
    }

    protected void drawPlaceholderError(ICanvas canvas, float resScale) {
        IPaint paint = createPaintPlaceholderLoading();
        paint.setColor(0xffd32f2f);
        drawWireframe(canvas, resScale, paint, 2);
    }

    /**
     * The element's rectangle with both diagonals, in element coordinates.
     */
    protected void drawWireframe(ICanvas canvas, float resScale, IPaint paint, int strokeWidthPx) {
        paint.setStrokeWidth(strokeWidthPx / resScale);
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, h, paint);
        canvas.drawLine(0, 0, w, h, paint);
        canvas.drawLine(0, h, w, 0, paint);
    }

    /**
     * Draws the border of an empty element, in element coordinates.
     */
    protected void drawBorder(ICanvas canvas, float canvasScale) {
        IPaint paint = createPaintPlaceholderLoading();
        paint.setStrokeWidth(1 / canvasScale);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public void addClipRect(ICanvas canvas, IRegion.Op op) {
    }

    @Override
    public boolean render(ICanvas canvas, float scale, RenderMode mode) throws Exception {
        if (isDestroyed()) {
            return false;
        }
        // The animation is stepped first so this frame draws at the new geometry and alpha.
        boolean incomplete = stepAnimation();
        // Once the fade-out has ended, the element is released and nothing more is drawn.
        if (mDestroying && !mAnimationRunning) {
            doDestroy();
            return false;
        }
        // A fully transparent, still element draws nothing but still reports an unfinished
        // preparation.
        if (getAlpha() <= 0 && !mAnimationRunning) {
            return incomplete;
        }
        setCurrentRenderMode(mode);
        canvas.save();
        try {
            canvas.translate(getLeft(), getTop());
            // Rotation is around the element's centre, in the coordinates already moved to its top
            // left corner.
            canvas.rotate(getRotation(), getWidth() / 2f, getHeight() / 2f);
            // The state is read once so all branches see the same value while another thread
            // prepares.
            State state = mState;
            // Branch order matters: error first, then an empty unprepared element, then loading or
            // a forced loading placeholder, then a ready empty element that has no bitmap, and
            // finally the prepared content.
            if (state == State.ERROR) {
                drawPlaceholderError(canvas, scale);
            } else if (isEmpty() && mSwapRenderElement == null && state != State.RENDER_READY) {
                if ((mDrawEmptyPlaceholders && !(mHideEmptyPlaceholderTillAnimStops && mAnimationRunning))
                        || mForceDrawEmptyPlaceholder) {
                    drawPlaceholderEmpty(canvas, scale, getWidth(), getHeight());
                }
            } else if (state != State.RENDER_READY || mForceDrawLoadingPlaceholder) {
                drawPlaceholderLoading(canvas, scale);
                // A loading placeholder means the frame is not final, so another frame is
                // requested.
                incomplete = true;
            } else if (isEmpty() && mSwapRenderElement == null && !needsEmptyPrepare(mPreparedScale)) {
                if ((mDrawEmptyPlaceholders && !(mHideEmptyPlaceholderTillAnimStops && mAnimationRunning))
                        || mForceDrawEmptyPlaceholder) {
                    drawPlaceholderEmpty(canvas, scale, getWidth(), getHeight());
                }
            } else {
                ResScaleHighRes highRes = mHighRes.getRes();
                IBitmap highResBmp = mHighRes.getBitmap();
                // High resolution is used only in normal modes, at exactly the scale it was
                // rendered for, and when nothing animates; otherwise the pinned bitmap is drawn.
                if (mode != RenderMode.PREVIEW && mode != RenderMode.RENDER_AS_OVERLAY && highRes != null
                        && highResBmp != null && highRes.get() == scale && !mAnimationRunning) {
                    // After this scale one unit is one pixel of the high resolution buffer.
                    canvas.scale(1 / highRes.get(), 1 / highRes.get());
                    IPaint paint = null;
                    // A paint is needed only when the element is partly transparent.
                    if (getAlpha() < 255) {
                        paint = createPaint();
                        paint.setAlpha(getAlpha());
                    }
                    renderClippedHighResBitmap(canvas, highRes.get(), highResBmp, paint);
                } else {
                    float pinnedScale = mPreparedScale;
                    // Example: an element 400 units wide prepared at 0.5 has a 200 pixel bitmap,
                    // which scaling by 2 stretches back over the 400 units.
                    canvas.scale(1 / pinnedScale, 1 / pinnedScale);
                    if (mode == RenderMode.RENDER_AS_OVERLAY) {
                        renderAsOverlay(canvas, pinnedScale);
                    } else {
                        // Clips to the element's bounds in bitmap pixels.
                        canvas.clipRect(0, 0, getWidth() * pinnedScale, getHeight() * pinnedScale);
                        renderClipped(canvas, pinnedScale, getAlpha());
                    }
                }
            }
        } finally {
            canvas.restore();
        }
        // The empty border is drawn in its own pass after the content has been restored, so it
        // appears in every state.
        if (mDrawEmptyBorders && isEmpty()) {
            canvas.save();
            try {
                canvas.translate(getLeft(), getTop());
                canvas.rotate(getRotation(), getWidth() / 2f, getHeight() / 2f);
                drawBorder(canvas, scale);
            } finally {
                canvas.restore();
            }
        }
        // True means the caller should draw another frame.
        return incomplete || mAnimationRunning;
    }

    /**
     * Draws the element fitted into width x height at the canvas origin.
     */
    @Override
    public void renderPreview(ICanvas canvas, float width, float height, boolean fitInsideArea) {
        // Draws nothing unless the element is ready and has a positive size.
        if (mState != State.RENDER_READY || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float sx = width / getWidth();
        float sy = height / getHeight();
        // Example: a 200x100 element into 100x100 gives sx 0.5 and sy 1; fitting uses 0.5
        // (100x50), filling uses 1 (200x100).
        float s = fitInsideArea ? Math.min(sx, sy) : Math.max(sx, sy);
        canvas.save();
        try {
            // Divided by the prepared scale because renderClipped draws in pinned bitmap pixels.
            canvas.scale(s / mPreparedScale, s / mPreparedScale);
            renderClipped(canvas, mPreparedScale, 255);
        } catch (Exception e) {
            // A failure is recorded but leaves the state unchanged.
            mError = e;
        } finally {
            canvas.restore();
        }
    }

    // ************************************************************************
    // animations and swapping
    // ************************************************************************

    protected RenderElementAnimation getAnimation() {
        return mAnimation;
    }

    public boolean isAnimationsEnabled() {
        return mAnimationsEnabled;
    }

    @Override
    public void setAnimationsEnabled(boolean enabled) {
        // Enabling animations starts them from the object's current geometry rather than from old
        // values.
        if (enabled && !mAnimationsEnabled) {
            resetAnimationGeometry();
        }
        mAnimationsEnabled = enabled;
        if (!enabled) {
            // Disabling stops the running animation, and the getters switch back to the object's
            // values.
            mAnimationRunning = false;
        }
    }

    public boolean isAnimationRunning() {
        return mAnimationRunning;
    }

    public void setEnableContentAnim(boolean enabled) {
        mContentAnimEnabled = enabled;
    }

    /**
     * The empty placeholder stays hidden until the running animation has stopped.
     */
    public void disableShowEmptyPlaceholderTillAnimStops() {
        mHideEmptyPlaceholderTillAnimStops = true;
    }

    private void resetAnimationGeometry() {
        RObj obj = mObj;
        // The constructor can be given a null object, in which case nothing is set.
        if (obj == null) {
            return;
        }
        mAnimation.set(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj.getRotation(), null);
        mAnimation.setAlpha(getTargetAlpha());
    }

    @Override
    public void resetAnimations() {
        resetAnimationGeometry();
    }

    protected void computeAnimationFrame(RenderElementAnimation anim, ISwapElement swappable) {
        if (swappable != null) {
            // While swapping, the animation moves toward the swap element's geometry, alpha and
            // inner matrix instead of the element's own object.
            anim.computeFrame(swappable.getSwapLeft(), swappable.getSwapTop(), swappable.getSwapWidth(),
                    swappable.getSwapHeight(), swappable.getSwapRotation(), swappable.getSwapAlpha(),
                    swappable.getInnerMatrix());
        } else {
            RObj obj = mObj;
            anim.computeFrame(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj.getRotation(),
                    getTargetAlpha(), null);
        }
    }

    protected boolean hasAnimationStopped(RenderElementAnimation anim, ISwapElement swappable) {
        if (swappable != null) {
            return anim.hasStopped(swappable.getSwapLeft(), swappable.getSwapTop(), swappable.getSwapWidth(),
                    swappable.getSwapHeight(), swappable.getSwapRotation(), swappable.getSwapAlpha(),
                    swappable.getInnerMatrix());
        }
        RObj obj = mObj;
        return anim.hasStopped(obj.getLeft(), obj.getTop(), obj.getWidth(), obj.getHeight(), obj.getRotation(),
                getTargetAlpha(), null);
    }

    /**
     * Moves the animation one frame on.
     *
     * @return true while it runs
     */
    private boolean stepAnimation() {
        // An element being destroyed keeps stepping so its fade-out can finish.
        if (!mAnimationsEnabled && !mDestroying) {
            mAnimationRunning = false;
            return false;
        }
        ISwapElement swap = mSwapRenderElement;
        if (hasAnimationStopped(mAnimation, swap)) {
            mAnimationRunning = false;
            // Once the animation stops, the empty placeholder may be shown again.
            mHideEmptyPlaceholderTillAnimStops = false;
            return false;
        }
        computeAnimationFrame(mAnimation, swap);
        mAnimationRunning = true;
        return true;
    }

    protected void onSetSwapRenderElement(ISwapElement prevElement) {
    }

    @Override
    public void setSwapRenderElement(ISwapElement swapElement) {
        // An element cannot swap with itself.
        if (swapElement == this) {
            return;
        }
        mSwapRenderElement = swapElement;
        if (swapElement != null) {
            // Setting a swap element turns animations on so the element moves toward it. Clearing
            // the swap element does not turn them off.
            mAnimationsEnabled = true;
            onSetSwapRenderElement(swapElement);
        }
    }

    @Override
    public ISwapElement getSwapRenderElement() {
        return mSwapRenderElement;
    }

    @Override
    public void clearSwapRenderElement() {
        mSwapRenderElement = null;
    }

    protected boolean hasSwapElement() {
        return mSwapRenderElement != null;
    }

    /**
     * The element fades in when it is drawn first.
     */
    @Override
    public void enableCreateAnim() {
        if (!mContentAnimEnabled) {
            return;
        }
        resetAnimationGeometry();
        // Starting from alpha 0, the next frames fade the element in toward the target alpha.
        mAnimation.setAlpha(0);
        mAnimationsEnabled = true;
    }

    /**
     * destroy() fades the element out before it is released.
     */
    @Override
    public void enableDestroyAnim() {
        // No fade-out is set up when content animations are disabled.
        mDestroyAnim = mContentAnimEnabled;
    }

    @Override
    public void disableContentSetAnim() {
        mContentAnimEnabled = false;
    }

    @Override
    public void disableContentRemAnim() {
        mDestroyAnim = false;
    }

    @Override
    public float getSwapLeft() {
        // The swap getters give the currently shown values, so another element swapping with this
        // one animates toward where this one is on screen.
        return getLeft();
    }

    @Override
    public float getSwapTop() {
        return getTop();
    }

    @Override
    public float getSwapWidth() {
        return getWidth();
    }

    @Override
    public float getSwapHeight() {
        return getHeight();
    }

    @Override
    public float getSwapRotation() {
        return getRotation();
    }

    @Override
    public float getSwapAlpha() {
        return getAlpha();
    }

    @Override
    public Object getSwapHolder() {
        return getObject();
    }

    @Override
    public boolean isSwapPlaceholderEnabled() {
        return mDrawEmptyPlaceholders;
    }

    @Override
    public float[] getInnerMatrix() {
        // There is no inner matrix while animations are disabled.
        return mAnimationsEnabled ? mAnimation.getInnerMatrix() : null;
    }

    // ************************************************************************
    // destruction
    // ************************************************************************

    @Override
    public void destroy() {
        if (isDestroyingOrDestroyed()) {
            return;
        }
        // With a fade, only mDestroying is set: the target alpha drops to 0, and render calls
        // doDestroy once the fade stops.
        if (mDestroyAnim && mAnimationsEnabled) {
            mDestroying = true;
        } else {
            doDestroy();
        }
    }

    /**
     * Releases the element's resources; subclasses release theirs and call this.
     */
    protected void doDestroy() {
        mDestroying = true;
        mDestroyed = true;
        mState = State.DESTROYED;
        final HighRes highRes = mHighRes;
        // The high resolution buffer is released on the shared background thread rather than the
        // caller's thread.
        getDestroyExecutor().execute(highRes::destroy);
    }

    @Override
    public boolean isDestroyed() {
        return mState == State.DESTROYED;
    }

    @Override
    public boolean isDestroyingOrDestroyed() {
        return mDestroying || mState == State.DESTROYED;
    }

    /**
     * One background thread for all elements that releases bitmaps off the draw thread.
     */
    protected static ExecutorService getDestroyExecutor() {
        synchronized (sDestroyExecutorLock) {
            // A new executor is created on first use and again after shutdownDrawExecutor.
            if (sDestroyExecutor == null || sDestroyExecutor.isShutdown()) {
                sDestroyExecutor = Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "RenderElementDestroy");
                    t.setDaemon(true);
                    return t;
                });
            }
            return sDestroyExecutor;
        }
    }

    /**
     * Stops the release thread after it has released what is queued; it starts again on demand.
     */
    public static void shutdownDrawExecutor() {
        synchronized (sDestroyExecutorLock) {
            if (sDestroyExecutor != null) {
                // shutdown lets tasks already queued finish; the next getDestroyExecutor call
                // starts a new thread.
                sDestroyExecutor.shutdown();
                sDestroyExecutor = null;
            }
        }
    }
}
