/*
 * Renders the editor's project pages from a cache of render elements, one per area id, kept with a
 * separate list of ids in z-order. invalidate rebuilds that cache on background tasks: it reuses
 * elements whose areas still exist, creates new ones, destroys the rest and then swaps in the new
 * map and order under mCacheElementsLock. draw sets up the view transform and draws the artwork
 * background, then assemble renders the cached snapshot in order. While it does so, assemble hands
 * prepare, buffer-invalidate and high-res jobs to thread pools, whose completion asks for a redraw
 * through the invalidated listener. Group previews build temporary elements, prepare them
 * synchronously, render them and destroy them again. Swap, selection, border-preview and
 * effect-preview calls change flags on cached elements, which the next frame picks up.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IShader;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.api.API;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.AbsRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.IRenderElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ISwapElement;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCache;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCacheKVStoreAndroid;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Drawing;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Html;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Image;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_KeepOutZone;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.RE_Svg;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.AbsProjectEngineController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.utils.DSStateChecker;
import de.brilaro.cewe.applib.core.utils.PerfCtr;
import de.brilaro.cewe.applib.core.utils.Runnables;
import de.brilaro.cewe.ppm.PPMRDrawing;
import de.brilaro.cewe.ppm.PPMRHTML;
import de.brilaro.cewe.ppm.PPMRImage;
import de.brilaro.cewe.ppm.PPMRSVG;
import de.brilaro.cewe.ppm.WDYPPM2Render;
import de.brilaro.cewe.render.IArtworkDrawer;
import de.brilaro.cewe.render.model.RDrawing;
import de.brilaro.cewe.render.model.RHTML;
import de.brilaro.cewe.render.model.RObject;
import de.brilaro.cewe.render.model.RSVG;
import de.brilaro.cewe.render.model.RType;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.AreaType;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.Plane;
import de.brilaro.cewe.wdyppm.v1.PlaneCategory;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderSettings;
import de.brilaro.core.collections.Collections;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.core.concurrent.SingleTaskExecutor;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;
import de.brilaro.core.lang.ComposedProgress;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefObject;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.UtilMath;
import de.brilaro.wdg.android.AndroidBitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.Lang;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.concurrent.TransferableLock;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * The {@link IProjectRenderEngine} used in the editor
 */
@SuppressWarnings("IfCanBeSwitch")
public class PRE_Cewe extends AbsEngineTask implements IProjectRenderEngine<ICanvas, GroupId> {

    /**
     * Called for every group whose render elements are rebuilt by an invalidate.
     */
    public interface GroupInvalidCallback {
        /**
         * Called from the background rebuild task of invalidate, once for each group in the
         * requested set, before that group's areas are processed.
         */
        void invalidateGroup(GroupId id);
    }

    protected final UIController mUIController;
    protected final ImageController mImageController;
    /**
     * Receives rendering progress: onRender() once each rebuild finishes, then fractions or
     * onRendered from assemble while mNotifyRendering is set.
     */
    private AbsProjectEngineController.ListenerOnRender mListenerOnRender;
    /**
     * Notified to request a redraw after background prepare, high-res, buffer and effect-preview
     * jobs, after border-preview changes, and when a rebuild finishes with no further invalidate
     * queued.
     */
    private IProjectRenderEngine.ListenerOnInvalidated mListenerOnInvalidated;
    /**
     * Drawn behind all elements with drawBackground and in front of them with drawForeground in
     * each draw call.
     */
    protected IArtworkDrawer mArtworkDrawer;
    /**
     * One-shot flag read by the next rebuild to keep removed elements for a destroy animation; the
     * rebuild resets it to false.
     */
    private boolean mEnableDestroyAnim;

    @SuppressWarnings("unused")
    public enum DrawAboveArtworkState {
        NO_REDRAW,
        /**
         * Should be the last frame to draw
         */
        JUST_FINISHED,
        REDRAW;

        /**
         * Returns whichever state has the higher ordinal, so REDRAW beats JUST_FINISHED, which
         * beats NO_REDRAW; e.g. JUST_FINISHED.higher(NO_REDRAW) is JUST_FINISHED and
         * NO_REDRAW.higher(REDRAW) is REDRAW. On a tie the candidate is returned.
         */
        public DrawAboveArtworkState higher(DrawAboveArtworkState candidate) {
            if (candidate.ordinal() >= this.ordinal()) {
                return candidate;
            }
            return this;
        }
    }

    /**
     * Maps an area id to its render element; invalidate replaces the whole map, so readers take
     * the lock and copy the values or fetch a single element before using it.
     */
    protected HashMap<String, IRenderElement> mCacheElements;
    // a list of element ids ordered by increasing z position on the canvas
    private List<String> mCacheElementsOrdered = new ArrayList<>();
    /**
     * Holds the order list from before a z-order swap in setSwapSameGroup; both clearSwap
     * overloads put it back and set this to null.
     */
    private List<String> mCacheElementsOrderedBackup = null;
    /**
     * HTML documents shared by every RE_Html created here; the rebuild clears it just before it
     * swaps in the new element map.
     */
    private final HashMap<String, Document> mCacheHTML;
    /**
     * The visible viewport in view coordinates, refilled on each draw and passed to the artwork
     * drawer.
     */
    private RectF mTmpRectF = new RectF();
    private String mSelectedArea;
    /**
     * The render mode assemble uses for the selected area and for drawings whose lead area is the
     * selected one.
     */
    private IRenderElement.RenderMode mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_CLIPPED;
    /**
     * Starts out true, so the elements of the first rebuild play their create animation; each
     * rebuild then sets it back to false.
     */
    private boolean mEnableCreateAnim = true;
    private String mEmptyStringText;
    private String mEmptyStringSignature;
    private boolean mRenderAboveArtworkInExtraPass = false;

    /**
     * Elements rendered after the artwork foreground instead of in the normal z-order pass; the
     * list is also the monitor that guards it.
     */
    private final List<IRenderElement> mRenderAboveArtwork = new ArrayList<>();
    /**
     * Guards the three id collections below, which are swapped whole by their setters and read by
     * shouldBeLeftOut and shouldBeHighRes.
     */
    private final Object mMiscListLock = new Object();

    /**
     * An optional set of element ids which are not drawn
     */
    private Collection<String> mElementsToLeaveOut = null;

    /**
     * Ids that draw passes as elementsToDrawLast: they are rendered at the end of the normal pass,
     * with forced high res, and stay visible through the checkerboard overlay.
     */
    private Collection<String> mElementsToDrawOnTop = null;
    private Collection<String> mElementsToDrawInHighRes = null;

    /**
     * The render buffer cache and the prepare cache are handed to elements only when
     * createRenderElement is asked to use the buffer cache.
     */
    private final ImageCache mRenderBufferCache;
    private final ImageCache mPrepareCache;
    /**
     * Passed to RE_Html at construction, so a change only affects text elements created
     * afterwards.
     */
    private boolean mFixedMaxResText = true;

    /**
     * Cleared by disablePrepareCacheInNextDraw and set back to true by assemble after the first
     * frame that needs no redraw.
     */
    private boolean mUsePrepareCache = true;
    /**
     * Ids with a high-res job queued or running; it keeps renderElementInHighRes from submitting a
     * second job for the same element.
     */
    private final Set<String> mHighResQueue = new TreeSet<>();

    /**
     * Polled by the high-res worker thread, hence volatile; while it is true, jobs sleep in steps
     * of 100 ms before rendering.
     */
    private volatile boolean mDelayHighRes = false;

    protected final Object mCacheElementsLock = new Object();
    private final AreaHelper mAreaHelper;

    /**
     * As long as value is > 0, low res prepare of elements will be delayed
     */
    private AtomicInteger mDelayLowRes = new AtomicInteger();
    /**
     * Default placeholder bitmap handed to every RE_Image, decoded once in the constructor.
     */
    private IBitmap mPlaceholderImageDefault;
    /**
     * Holds the latest refresh runnable per element id; scheduleRefresh replaces it, and assemble
     * removes and runs it once it holds that element's preparation lock.
     */
    private final ConcurrentNavigableMap<String, Runnable> mRefreshList = new ConcurrentSkipListMap<>();

    /**
     * Maps the id of each visible area in the current cache to its Area; the rebuild refills it,
     * and assemble and the above-artwork pass use it to find an element's group.
     */
    private Map<String, Area> mAreaCache = new TreeMap<>();

    /**
     * When true, assemble skips areas outside the current project group, and a rebuild keeps the
     * elements of groups it was not asked to update.
     */
    protected boolean mMultiGroup = false;

    /**
     * If true, placeholders for Areas with no content are drawn, {@link #mEmptyPlaceholdersEnabled} is default true
     */
    private boolean mEmptyPlaceholdersEnabled = true;
    /**
     * If true, borders for Areas with no content are drawn, {@link #mEmptyBordersEnabled} is default true
     */
    private boolean mEmptyBordersEnabled = true;

    /**
     * Applied as the visibility of keep-out zone elements in each single-group assemble pass.
     */
    private boolean mShowKeepOutZones;
    /**
     * When true, invalidate calls without force return at once; forceInvalidateWithProjectGroup
     * still gets through.
     */
    private boolean mIgnoreInvalidates = false;
    /**
     * When true, elements still loading or preparing no longer make draw request another frame.
     */
    private boolean mIgnoreLoadingElements = false;
    /**
     * Parent thread group for the refresh, render and high-res pools created further down.
     */
    private ThreadGroup mThreadGroup = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), getClass().getName());
    /**
     * When true, elements stay in the above-artwork list after they finish rendering instead of
     * being removed.
     */
    protected boolean mAccumulateRenderAboveArtwork = false;
    private final ISourceManager.OnLoginStatusChangedListener mLoginStatusChangedLister;
    private final ISourceManager.OnErrFixedListener mErrFixedListener;
    /**
     * Horizontal translation of the last group preview, recorded so callers can line up overlays
     * with it.
     */
    private float mPreviewLeftMargin;


    public void setEmptyStringSignature(String s) {
        mEmptyStringSignature = s;
    }

    private ImagePreviews mImagePreviews;

    public PRE_Cewe(UIController uiController, ImageController imageController, AreaHelper areaHelper, @Nullable ImagePreviews imagePreviews) {
        super(uiController.getGraphicsForEngines());
        mUIController = uiController;
        mImageController = imageController;
        mCacheElements = new HashMap<>();
        mCacheHTML = new HashMap<>();
        mAreaHelper = areaHelper;

        // Hint texts for empty text areas, passed to each RE_Html this engine creates;
        // setEmptyStringSignature can replace the signature text later.
        mEmptyStringText = mUIController.getContext().getString(R.string.pb_hint_emptytext);
        mEmptyStringSignature = mUIController.getContext().getString(R.string.pb_hint_emptytext_signature_2);

        mPaintAssemble = mGraphics.createPaint();
        mPaintAssemble.setFilterBitmap(true);
        mPaintAssemble.setAntiAlias(true);
        mPaintAssemble.setColor(0xffffffff);
        mTmpMatrix = mGraphics.createMatrix();
        mPlaceholderImageDefault = AndroidBitmap.wrap(BitmapFactory.decodeResource(mUIController.getContext().getResources(), R.drawable.placedholder_image));
        // Both caches are built with the same store name; they are separate objects, used for
        // render buffers and prepared content respectively.
        mRenderBufferCache = new ImageCacheKVStoreAndroid("renderengine");
        mPrepareCache = new ImageCacheKVStoreAndroid("renderengine");

        mImagePreviews = imagePreviews;

        // When the source manager reports an error as fixed, the DTO's id is cleared from the
        // DSStateChecker error state; the listener is unregistered in destroy.
        mErrFixedListener = SM.get().registerOnDSErrFixed(new ISourceManager.OnErrFixedListener() {
            @Override
            public void onErrFixed(Id id, DTO dto, Err err) {
                DSStateChecker.get().setError(dto.get(DTId.class).get(), null);
            }
        });

        // The returned listener reference is kept only so destroy can unregister it.
        mLoginStatusChangedLister = SM.get().registerOnLoginStatusChangedListener((source, isLoggedIn) -> {
            if (!isLoggedIn) {
                source.getDataSource().getId();
            }
        });
    }

    /**
     * Passes the new orientation to every cached element; elements created later get it in
     * createRenderElement.
     */
    @Override
    protected void onProjectOrientationChanged(UtilWDYPPM.Orientation orientation) {
        super.onProjectOrientationChanged(orientation);

        synchronized (mCacheElementsLock) {
            for (Map.Entry<String, IRenderElement> entry : mCacheElements.entrySet()) {
                entry.getValue().setProjectOrientation(orientation);
            }
        }
    }

    /**
     * Releases the pools, elements and listeners through destroy when the engine is collected,
     * then runs the superclass finalizer in any case.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * shutdownNow interrupts running jobs. Nulling the pool fields afterwards makes
     * scheduleRefresh, prepareRenderElement, renderElementInHighRes and updateEffectPreview return
     * without submitting, and invalidateRenderElement return null.
     */
    @Override
    public synchronized void destroy() {
        super.destroy();
        if (mThreadPoolScheduleRefresh != null) {
            mThreadPoolScheduleRefresh.shutdownNow();
        }
        if (mThreadPoolRenderAndPrepare != null) {
            mThreadPoolRenderAndPrepare.shutdownNow();
        }
        if (mThreadPoolRenderHighRes != null) {
            mThreadPoolRenderHighRes.shutdownNow();
        }
        if (mThreadPoolUpdateEffectPreview != null) {
            mThreadPoolUpdateEffectPreview.shutdownNow();
        }
        if (mInvalidatePool != null) {
            mInvalidatePool.shutdownNow();
        }

        mThreadPoolScheduleRefresh = null;
        mThreadPoolRenderAndPrepare = null;
        mThreadPoolRenderHighRes = null;
        mThreadPoolUpdateEffectPreview = null;

        // This is a static call, so the shared draw executor is shut down for all AbsRenderElement
        // instances, not just this engine's.
        AbsRenderElement.shutdownDrawExecutor();

        synchronized (mCacheElementsLock) {
            for (IRenderElement el : mCacheElements.values()) {
                el.destroy();
            }
        }

        SM.get().unregisterListener(mLoginStatusChangedLister);
        SM.get().unregisterListener(mErrFixedListener);
    }

    public void setFixedMaxResText(boolean fixedMaxResText) {
        this.mFixedMaxResText = fixedMaxResText;
    }

    /**
     * Clears the current selection (see {@link #select(String)}) and re-enables the animations
     * of the previously selected element and its entangled areas
     */
    @Override
    public synchronized void clearSelection() {
        if (mSelectedArea != null) {

            IRenderElement el = null;
            synchronized (mCacheElementsLock) {
                el = mCacheElements.get(mSelectedArea);
            }

            if (el != null) {
                el.setAnimationsEnabled(true);

                if (getData().hasArea(mSelectedArea)) {
                    Area area = getData().getArea(mSelectedArea);
                    // Look for entangled areas (e.g. drawings)
                    List<Area> entangledAreas = mAreaHelper.getAllEntangledAreas(area);
                    for (Area a : entangledAreas) {
                        synchronized (mCacheElementsLock) {
                            el = mCacheElements.get(a.getId());
                        }
                        if (el != null) {
                            el.setAnimationsEnabled(true);
                        }
                    }
                }
            }
            mSelectedArea = null;
        }
    }

    @Override
    public void select(String areaId) {
        // The previous selection is cleared first so its animations are switched back on before
        // the new element's are switched off.
        clearSelection();

        mSelectedArea = areaId;

        IRenderElement el = null;
        synchronized (mCacheElementsLock) {
            el = mCacheElements.get(areaId);
        }
        if (el != null) {
            el.setAnimationsEnabled(false);

            // Flags a selected area that is still preparing as LOADING; assemble clears the flag
            // once the element stops preparing.
            if (el.isPreparing()) {
                getData().getArea(areaId).getMarkerHelper().setAreaFlag(Markers.AreaFlag.LOADING, true);
            }

            // Drawings and other entangled areas follow the selected area, so their animations are
            // frozen too.
            Area area = getData().getArea(areaId);
            // Look for entangled areas (e.g. drawings)
            List<Area> entangledAreas = mAreaHelper.getAllEntangledAreas(area);
            for (Area a : entangledAreas) {
                synchronized (mCacheElementsLock) {
                    el = mCacheElements.get(a.getId());
                }
                if (el != null) {
                    el.setAnimationsEnabled(false);
                }
            }
        }
    }

    /**
     * Turns off animations on every cached element, including the selected one.
     */
    public void disableAnimations() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement el : mCacheElements.values()) {
                el.setAnimationsEnabled(false);
            }
        }
    }

    /**
     * Turns animations back on for every cached element except the selected one, which keeps them
     * off until clearSelection.
     */
    public void enableAnimations() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement el : mCacheElements.values()) {
                if (mSelectedArea == null || !mSelectedArea.equals(el.getId())) {
                    el.setAnimationsEnabled(true);
                }
            }
        }
    }


    /**
     * @param canvas
     * @param groupId          the groupId to select
     * @param canvasWidth
     * @param canvasHeight
     * @param progressCallback
     * @return true everything okay, else false
     */
    public boolean drawGroupPreview(ICanvas canvas, GroupId groupId, int canvasWidth, int canvasHeight, @Nullable ProgressCallback<Float> progressCallback) {
        // Uses no overlay drawer; the chain fills in previewRegion CUT, showPaddingSide FULL and
        // withPadding true.
        return drawGroupPreview(canvas, groupId, canvasWidth, canvasHeight, null, progressCallback);
    }

    public boolean drawGroupPreview(ICanvas canvas, GroupId groupId, int canvasWidth, int canvasHeight,
                                    @Nullable IArtworkDrawer abovePreviewDrawer,
                                    @Nullable ProgressCallback<Float> progressCallback) {
        // Uses the CUT plane as the preview region.
        return drawGroupPreview(canvas, canvasWidth, canvasHeight, groupId, PlaneCategory.CUT, abovePreviewDrawer, progressCallback);
    }

    /**
     * @param canvas
     * @param groupId
     * @param canvasWidth
     * @param canvasHeight
     * @param previewRegion    see {@link #drawGroupPreview(ICanvas, int, int, GroupId, PlaneCategory, PlaneCategory, IArtworkDrawer, ProgressCallback)}
     * @param abovePreviewDrawer
     * @param progressCallback
     * @return
     */
    public boolean drawGroupPreview(ICanvas canvas, int canvasWidth, int canvasHeight,
                                    GroupId groupId, PlaneCategory previewRegion,
                                    IArtworkDrawer abovePreviewDrawer,
                                    @Nullable ProgressCallback<Float> progressCallback) {
        // Uses FULL as the padding side when picking the plane.
        return drawGroupPreview(canvas, canvasWidth, canvasHeight, groupId, previewRegion, PlaneCategory.FULL, abovePreviewDrawer, progressCallback);
    }

    /**
     * Draws the given group scaled into the canvas.
     *
     * @param canvas             into it will be drawn
     * @param canvasWidth
     * @param canvasHeight
     * @param groupId            the group which should be rendered to canvas
     * @param previewRegion      the plane category of the region to show
     * @param showPaddingSide
     * @param abovePreviewDrawer a user provided drawer, which will be drawn above all layers
     * @param progressCallback
     * @return true everything okay, else false
     */
    public boolean drawGroupPreview(ICanvas canvas, int canvasWidth, int canvasHeight,
                                    GroupId groupId, PlaneCategory previewRegion, PlaneCategory showPaddingSide,
                                    IArtworkDrawer abovePreviewDrawer, @Nullable ProgressCallback<Float> progressCallback) {
        // Includes the drawer's left padding in the clip.
        return drawGroupPreview(canvas, canvasWidth, canvasHeight, groupId, previewRegion, showPaddingSide, abovePreviewDrawer, progressCallback, true);
    }

    /**
     * Draws the given group scaled into the canvas.
     *
     * @param canvas           into it will be drawn
     * @param canvasWidth
     * @param canvasHeight
     * @param groupId          the group which should be rendered to canvas
     * @param previewRegion    the plane category of the region to show
     * @param showPaddingSide
     * @param previewDrawer    a user provided drawer, which will be drawn above all layers
     * @param progressCallback
     * @param withPadding      if false, the left padding of the drawer is not included in the clip
     * @return true everything okay, else false
     */
    public boolean drawGroupPreview(ICanvas canvas, int canvasWidth, int canvasHeight,
                                    GroupId groupId, PlaneCategory previewRegion, PlaneCategory showPaddingSide,
                                    IArtworkDrawer previewDrawer, @Nullable ProgressCallback<Float> progressCallback,
                                    boolean withPadding) {
        boolean result = false;

        try {
            Group group = getData().getGroup(groupId);
            // Takes the first plane that matches the region and the padding side; get(0) throws
            // IndexOutOfBoundsException if no plane matches.
            Plane bar = getData().getGroup(groupId).filterPlanes(new AbsBarController.CategoryAndCond(previewRegion, showPaddingSide)).get(0);
            RectF currentPreview = bar.getInset().asRectF();

            RectF fullRectCut = getFullRectCut(groupId);
            RectF fullRectBleed = getFullRectBleed(groupId);

            // The drawer's padding enlarges the size to fit. For left 10, right 20, top 5 and
            // bottom 5 the padding is max(20*2, 5*2) = 40, added to both width and height.
            float padding = 0;
            if (previewDrawer != null) {
                try {
                    previewDrawer.setProjectGroup(groupId, getProjectRotation());
                    int paddingLeft = previewDrawer.getPaddingLeft();
                    int paddingRight = previewDrawer.getPaddingRight();
                    int paddingTop = previewDrawer.getPaddingTop();
                    int paddingBottom = previewDrawer.getPaddingBottom();
                    padding = Math.max(Math.max(paddingLeft, paddingRight) * 2, // * 2 == assume total with and total height is the same
                            Math.max(paddingTop, paddingBottom) * 2);
                } catch (NotYetImplementedException err) {
                    LoggerFactory.getLogger(PRE_Cewe.class).warn("padding not implemented");
                    padding = 0;
                }
            }

            float widthBarI = currentPreview.width() + padding;
            float heightBarI = currentPreview.height() + padding;

            float w = canvasWidth;
            float h = canvasHeight;
            // The scale factor comes from UtilMath.fitInside for the padded preview size and the
            // canvas size.
            float scaleFactor = UtilMath.fitInside(widthBarI, heightBarI, w, h);

            // mache Offset im Vergleich zur Position auf dem Canvas
            float previewOffsetScaledX = canvasWidth / 2 - currentPreview.width() * scaleFactor / 2;
            // Centers the scaled preview; the division by 2 is integer division on the canvas
            // size. E.g. canvas width 1000, preview width 400 with left 50 and scale 2: offset 500
            // - 400 = 100, translateX = 100 - 50*2 = 0.
            float previewOffsetScaledY = canvasHeight / 2 - currentPreview.height() * scaleFactor / 2;

            float translateX = previewOffsetScaledX - currentPreview.left * scaleFactor;
            float translateY = previewOffsetScaledY - currentPreview.top * scaleFactor;

            canvas.translate(translateX, translateY);
            canvas.scale(scaleFactor, scaleFactor);

            // Records the horizontal translation so getPreviewLeftMargin can report it.
            mPreviewLeftMargin = translateX;

            // Maps the canvas edges back into document coordinates by undoing the translate and
            // scale; the drawer gets these as the visible bounds.
            float left = (0 - translateX) / scaleFactor;
            float top = (0 - translateY) / scaleFactor;

            float right = (w - translateX) / scaleFactor;
            float bottom = (h - translateY) / scaleFactor;

            if (previewDrawer != null) {
                int paddingLeft = withPadding ? previewDrawer.getPaddingLeft() : 0;
                int paddingRight = previewDrawer.getPaddingRight();
                int paddingTop = previewDrawer.getPaddingTop();
                int paddingBottom = previewDrawer.getPaddingBottom();

                // Clips to the preview plus the drawer's paddings, so the drawer's background and
                // foreground stay within the padded frame.
                canvas.clipRect(
                        currentPreview.left - paddingLeft,
                        currentPreview.top - paddingTop,
                        currentPreview.right + paddingRight,
                        currentPreview.bottom + paddingBottom);

                previewDrawer.drawBackground(canvas, fullRectBleed, fullRectCut, left, top, right, bottom);
            }

            // Fills the preview rect with opaque white before the elements are drawn over it.
            canvas.drawRect(currentPreview, createPaintAssemble(canvas.getGraphics()));

            // The result is false if any element fails or the thread is interrupted while the
            // temporary elements are built.
            result = assembleForPreview(canvas, group, scaleFactor, false, progressCallback);

            canvas.drawColor(0);

            if (previewDrawer != null) {
                previewDrawer.drawForeground(canvas, fullRectBleed, fullRectCut, left, top, right, bottom);
            }

        } catch (ProjectDocument.ValidationException e) {
            // invalid document: return what has been drawn so far
        }
        return result;
    }

    public ImageController getImageController() {
        return mImageController;
    }

    /**
     * @return the horizontal translation used by the last group preview
     */
    public float getPreviewLeftMargin() {
        return mPreviewLeftMargin;
    }

    /**
     * Builds a new opaque white paint with filtering and antialiasing on each call; assemble and
     * the previews fill the page background with it.
     */
    protected IPaint createPaintAssemble(IGraphics graphics) {
        IPaint paintAssemble = graphics.createPaint();
        paintAssemble.setFilterBitmap(true);
        paintAssemble.setAntiAlias(true);
        paintAssemble.setColor(0xffffffff);
        return paintAssemble;
    }

    /**
     * Draws the group preview into a new bitmap which fits into the given size
     *
     * @param maxWidth
     * @param maxHeight
     * @param groupId
     * @param groupValues
     * @param abovePreviewDrawer
     * @param progressCallback
     * @return
     */
    public IBitmap drawGroupPreviewIntoBmp(int maxWidth, int maxHeight, GroupId groupId, PlaneCategory groupValues,
                                           IArtworkDrawer abovePreviewDrawer, ProgressCallback<Float> progressCallback) {
        // The bitmap is sized to the FULL-padding plane of the given category, and the same
        // category is used as the preview region.
        Plane bar = getData().getGroup(groupId).filterPlanes(new AbsBarController.CategoryAndCond(groupValues, PlaneCategory.FULL)).get(0);
        RectF insetRect = bar.getInset().asRectF();

        //Berechne Skalierungsfaktor für Canvas
        float scaleFactor = UtilMath.fitInside(insetRect.width(), insetRect.height(), maxWidth, maxHeight);
        // Zielgröße des Druckobjektes bzw. des dazu erzeugten Bitmaps
        int targetWidth = (int) (insetRect.width() * scaleFactor);
        // The int casts truncate: with an inset of 300x200 and a factor of 2 from fitInside the
        // bitmap is 600x400, while a product of 400.9 gives 400.
        int targetHeight = (int) (insetRect.height() * scaleFactor);

        IBitmap printBitmap = mGraphics.createBitmap(targetWidth, targetHeight);
        ICanvas printCanvas = mGraphics.createCanvas(printBitmap);
        // Komposition des Druckobjektes
        drawGroupPreview(printCanvas, targetWidth, targetHeight, groupId, groupValues, abovePreviewDrawer, progressCallback);
        return printBitmap;
    }

    /**
     * Can be used for changing the z-Order.
     *
     * @param a1 id of first area
     * @param a2 id of second area
     * @param swap true if the content should be 'swapped' between the areas
     */
    public boolean setSwapSameGroup(String a1, String a2, boolean swap, boolean changeZOrder) {
        // Returns false without changes unless both areas have a cached AbsRenderElement.
        IRenderElement el1 = getRenderElement(a1);
        if (el1 == null || !(el1 instanceof AbsRenderElement)) {
            return false;
        }
        IRenderElement el2 = getRenderElement(a2);
        if (el2 == null || !(el2 instanceof AbsRenderElement)) {
            return false;
        }

        if (swap) {
            // Swap
            if (!el2.isEmpty() || mAreaHelper.getFirstEntangledArea(getData().getArea(a2)) != null) {
                el1.setSwapRenderElement((ISwapElement) el2);
                el1.setVisible(false);
                el2.setSwapRenderElement((ISwapElement) el1);
            }
        } else {
            // Swap-back
            // Look if a2 was empty originally
            if (el2.isEmpty() && mAreaHelper.getFirstEntangledArea(getData().getArea(a2)) == null) {
                el2.setVisible(false);
                el2.resetAnimations();
                el1.setSwapRenderElement((ISwapElement) el2);
                el2.setSwapRenderElement((ISwapElement) el1);
            } else {
                // a2 contains content
                el2.resetAnimations();
                el1.setSwapRenderElement((ISwapElement) el2);
                el2.setSwapRenderElement((ISwapElement) el1);
            }
        }

        // Swaps the positions of the two ids in the z-order list. The old list is kept as the
        // backup for clearSwap, the swapped copy replaces it, and drawings are then moved back
        // above their lead areas.
        if (changeZOrder) {
            String id1 = el1.getId();
            String id2 = el2.getId();
            // a1 position in ordered list
            Integer a1Index = null;
            // a2 position in ordered list
            Integer a2Index = null;
            synchronized (mCacheElementsLock) {
                // Scans the whole list; an id missing from the order leaves its index null and
                // skips the swap.
                for (int i = 0, size = mCacheElementsOrdered.size(); i < size; i++) {
                    String id = mCacheElementsOrdered.get(i);
                    if (id.equals(id1)) {
                        a1Index = i;
                    } else if (id.equals(id2)) {
                        a2Index = i;
                    }
                }
            }
            if (a1Index != null && a2Index != null) {
                mCacheElementsOrderedBackup = mCacheElementsOrdered;
                List<String> orderedNew = new ArrayList<>(mCacheElementsOrdered);
                // Swap elements
                java.util.Collections.swap(orderedNew, a1Index, a2Index);
                mCacheElementsOrdered = orderedNew;
                restoreEntangledAreasZOrder();
            }
        }

        return true;
    }

    /**
     * Ensures the correct z-Order of entangled areas which were previously modified by other operations. Note: the drawings above its leadAreas.
     */
    protected void restoreEntangledAreasZOrder() {
        // Create new order
        List<String> orderedOld;
        List<String> orderedNew;
        synchronized (mCacheElementsLock) {
            orderedOld = mCacheElementsOrdered;
            // The snapshot is taken under the lock, but the new list is published without it, so
            // concurrent changes to mCacheElementsOrdered in between are overwritten.
            orderedNew = new ArrayList<>(mCacheElementsOrdered.size());
        }

        // Insert non-drawings element first
        for (String elementId : orderedOld) {
            IRenderElement el;
            synchronized (mCacheElementsLock) {
                el = mCacheElements.get(elementId);
            }

            if (!(el instanceof RE_Drawing)) {
                orderedNew.add(elementId);
            }
        }

        // Insert drawings above the lead area
        for (String elementId : orderedOld) {
            IRenderElement el;
            synchronized (mCacheElementsLock) {
                el = mCacheElements.get(elementId);
            }

            if (el instanceof RE_Drawing) {
                Area leadArea = ((RE_Drawing) el).getLeadArea();
                if (leadArea != null) {
                    // Get position of lead in new list
                    int index = orderedNew.indexOf(leadArea.getId());
                    orderedNew.add(index + 1, elementId);
                }
            }
        }
        mCacheElementsOrdered = orderedNew;
    }

    /**
     * Adds the element and the elements of all its entangled areas to the above-artwork list; if
     * its area cannot be resolved, only the element itself is added.
     */
    protected void doRenderAboveArtwork(IRenderElement elem) {
        if (elem == null) {
            return;
        }

        List<Area> entangledAreas = null;
        try {
            entangledAreas = mAreaHelper.getAllEntangledAreas(getData().getArea(elem.getId()));
        } catch (Throwable ignore) {
            // the area may not be available
        }

        synchronized (mRenderAboveArtwork) {
            mRenderAboveArtwork.add(elem);

            if (entangledAreas != null) {
                for (Area a : entangledAreas) {
                    IRenderElement entangledElem = getRenderElement(a.getId());
                    if (entangledElem != null) {
                        mRenderAboveArtwork.add(entangledElem);
                    }
                }
            }
        }
    }

    /**
     * Reverts a previous call to {@link #doRenderAboveArtwork(IRenderElement)}.
     * Will also remove drawings which have no lead area or whose lead area is the given element
     *
     * @param elem The render element which should no longer be rendered on top of the artwork
     */
    protected void doNotRenderAboveArtwork(IRenderElement elem) {
        // Each removal restarts the scan with break, because removing from the list during the
        // for-each would throw ConcurrentModificationException. The outer loop ends after a full
        // scan finds no drawing that is unattached or belongs to elem.
        synchronized (mRenderAboveArtwork) {
            mRenderAboveArtwork.remove(elem);

            boolean hadChange;
            do {
                hadChange = false;

                for (IRenderElement entangledElem : mRenderAboveArtwork) {
                    if (entangledElem instanceof RE_Drawing) {
                        RE_Drawing drawing = (RE_Drawing) entangledElem;
                        Area renderAboveLeadArea = drawing.getLeadArea();
                        if (renderAboveLeadArea == null || renderAboveLeadArea.getId().equals(elem.getId())) {
                            mRenderAboveArtwork.remove(entangledElem);
                            hadChange = true;
                            break;
                        }
                    }
                }
            } while (hadChange);
        }
    }

    /**
     * Renders the element of the second area above the artwork and swaps it with the region given by dotRect.
     *
     * @param a1 id of the first area
     * @param a2 id of the area whose element gets swapped
     */
    public void setSwapDiffGroup(String a1, String a2, RectF dotRect) {
        IRenderElement el2 = getRenderElement(a2);
        if (el2 == null || !(el2 instanceof AbsRenderElement)) {
            return;
        }

        // Look if and what kind of content is placed
        if (el2.isEmpty()) {
            // Only checks for entangled markers
            Area selectedArea = getData().getArea(a2);
            if (selectedArea == null || selectedArea.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0) {
                return;
            }
        }
        // Render above artwork
        doRenderAboveArtwork(el2);

        ISwapElement swapRenderElement = createSwapRenderElement(a2, dotRect);

        el2.setSwapRenderElement(swapRenderElement);
    }


    /**
     * The swap position is computed on each call from dotRect, given in window coordinates, and
     * the current view scale. E.g. with a dotRect 100 px wide and mViewMatrixS 2, the swap width
     * is 50 view units. Alpha is fixed at 255, rotation at 0, and no inner matrix or holder is
     * given.
     */
    protected ISwapElement createSwapRenderElement(String a1, RectF dotRect) {
        ISwapElement swapRenderElement = new ISwapElement() {
            @Override
            public float getSwapLeft() {
                return convertWindowXToViewX(dotRect.left);
            }

            @Override
            public float getSwapTop() {
                return convertWindowYToViewY(dotRect.top);
            }

            @Override
            public float getSwapWidth() {
                return dotRect.width() / mViewMatrixS;
            }

            @Override
            public float getSwapHeight() {
                return dotRect.height() / mViewMatrixS;
            }

            @Override
            public float[] getInnerMatrix() {
                return null;
            }

            @Override
            public float getSwapAlpha() {
                return 255;
            }

            @Override
            public Object getSwapHolder() {
                return null;
            }

            @Override
            public float getSwapRotation() {
                return 0;
            }

            @Override
            public boolean isSwapPlaceholderEnabled() {
                return false; // not supported
            }
        };
        return swapRenderElement;
    }

    /**
     * Restores the z-order saved by setSwapSameGroup before any element state changes. A null a2
     * resets el1's animations and turns off its content-removal animation. Otherwise both swap
     * links are cleared and the element that was hidden by the swap is made visible again.
     */
    public void clearSwap(String a1, String a2, boolean resetAnimations) {
        IRenderElement el1 = getRenderElement(a1);
        if (el1 != null && !(el1 instanceof AbsRenderElement)) {
            return;
        }
        IRenderElement el2 = null;
        if (a2 != null) {
            el2 = getRenderElement(a2);
        }
        if (el2 != null && !(el2 instanceof AbsRenderElement)) {
            return;
        }

        if (mCacheElementsOrderedBackup != null) {
            mCacheElementsOrdered = mCacheElementsOrderedBackup;
            mCacheElementsOrderedBackup = null;
        }

        if (el2 == null) {
            // Clear content
            if (el1 != null) {
                el1.resetAnimations();
                el1.disableContentRemAnim();
            }
        } else {
            // a2 was an empty area without entangled areas, so el2 was the hidden one; it is shown
            // again and its animations always reset.
            if (el2.isEmpty() && mAreaHelper.getFirstEntangledArea(getData().getArea(a2)) == null) {
                // Toggle swap with background color
                if (el1 != null) {
                    el1.clearSwapRenderElement();
                    if (resetAnimations) {
                        el1.resetAnimations();
                    }
                }
                el2.clearSwapRenderElement();
                el2.setVisible(true);
                el2.resetAnimations();
            } else {
                // Toggle swap between different contents
                if (el1 != null) {
                    el1.clearSwapRenderElement();
                    el1.setVisible(true);
                    if (resetAnimations) {
                        el1.resetAnimations();
                    }
                }
                el2.clearSwapRenderElement();
            }
        }
    }

    /**
     * Clears the given areas from swap mode
     *
     * @param areaIds areas to be removed
     */
    public void clearSwap(boolean resetAnimations, String... areaIds) {
        if (mCacheElementsOrderedBackup != null) {
            mCacheElementsOrdered = mCacheElementsOrderedBackup;
            mCacheElementsOrderedBackup = null;
        }
        for (String areaId : areaIds) {
            IRenderElement el = getRenderElement(areaId);
            if (el != null) {
                el.clearSwapRenderElement();
                el.setVisible(true);
                if (resetAnimations) {
                    el.resetAnimations();
                }
            }
        }
    }

    /**
     * @param areaIds will reset the animation for the provided area ids
     */
    public void resetAnimations(String... areaIds) {
        for (String areaId : areaIds) {
            IRenderElement el = getRenderElement(areaId);
            el.resetAnimations();
        }
    }


    /**
     * Enables the effect preview of the image element of the given area.
     * From now on, the element draws a splitter line which shows the difference of the original picture and the previewed one
     *
     * @param areaId the id of the area for which the effect preview is enabled
     */
    public boolean enableEffectsPreview(String areaId, int mIdEffect) {
        Log.d(getClass(), "enableEffectsPreview " + areaId);
        try {
            // Cleared first so that a failed lookup leaves no stale target for the splitter and
            // filter updates.
            mEffectPreviewRE = null;

            IRenderElement el = getRenderElement(areaId);
            if (el == null) {
                return false;
            }
            mEffectPreviewRE = (RE_Image) el;
            final RE_Image effectPreviewRE = mEffectPreviewRE;

            final TransferableLock preparationMetaLock = effectPreviewRE.getPreparationMetaLock();
            preparationMetaLock.lock();

            final SimpleCondition condition = new SimpleCondition();
            final Thread thisThread = Thread.currentThread();
            try {
                GCD.submit("enableEffectPreview", () -> {
                        preparationMetaLock.takeFrom(thisThread);
                        condition.signal();
                        try {

                            cancelPreparation(effectPreviewRE);

                            // the preparation is cancelled, now enable the effect preview
                            effectPreviewRE.enableEffectsPreview(mIdEffect);
                        } finally {
                            preparationMetaLock.unlock();
                        }
                        prepareRenderElement(effectPreviewRE, true, mViewMatrixS);
                        return true;

                });

                condition.awaitUninterruptibly();
            } finally {
                preparationMetaLock.unlock();
            }
        } finally {
            Log.d(getClass(), "end enableEffectsPreview" + areaId);
        }
        return true;
    }

    /**
     * Waits until the preparation of the element is cancelled.
     */
    public void cancelPreparation(IRenderElement elem) {
        Log.d(getClass(), "Cancelling preparation of " + elem.getId());
        while (elem.cancelPreparation()) {
            try {
                Thread.sleep(1); // busy waiting
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(getClass(), "Cancelled preparation of " + elem.getId());
    }

    /**
     * Target of splitter moves and filter previews; set by enableEffectsPreview and cleared by
     * disableEffectsPreview.
     */
    private RE_Image mEffectPreviewRE;

    /**
     * Disables the functionality which was enabled by {@link #enableEffectsPreview(String, int)}
     *
     * @param areaId the id of the area of the RE_Image which had the effect preview
     */
    public boolean disableEffectsPreview(String areaId) {
        mEffectPreviewRE = null;

        IRenderElement el = getRenderElement(areaId);
        if (el == null) {
            return false;
        }

        final TransferableLock preparationMetaLock = el.getPreparationMetaLock();
        preparationMetaLock.lock();
        final Thread thisThread = Thread.currentThread();
        final SimpleCondition condition = new SimpleCondition();

        final IRenderElement renderElement = el;
        GCD.submit("cancelPreparation", () -> {
                preparationMetaLock.takeFrom(thisThread);
                condition.signal();
                try {
                    cancelPreparation(renderElement);
                    return ((RE_Image) renderElement).disableEffectsPreview();
                } finally {
                    preparationMetaLock.unlock();
                }
        });

        condition.awaitUninterruptibly();
        preparationMetaLock.unlock();

        return true;
    }

    /**
     * Changes the position of the splitter line of the effect preview<br>
     * <p/>
     * THIS METHOD SHOULD ONLY BE CALLED AFTER ENABLING EFFECT PREVIEW ({@link #enableEffectsPreview(String, int)})
     *
     * @param posX the new splitter position
     */
    public void setEffectPreviewSplitterPos(float posX) {
        // Ignored when no effect preview is active.
        if (mEffectPreviewRE != null) {
            mEffectPreviewRE.setEffectPreviewSplitPos(posX);
        }
    }

    /**
     * Updates the effect preview of the element enabled by {@link #enableEffectsPreview(String, int)}
     *
     * @param settingsList the filter settings to preview
     */
    public void updateEffectPreview(List<FilterSettings> settingsList) {
        // Reads the field once, so a concurrent disable cannot turn it null between the check and
        // the call.
        RE_Image re = mEffectPreviewRE;
        if (re != null) {
            updateEffectPreview(re, settingsList);
        }
    }

    /**
     * Sets provided settings to currently selected area (see {@link #select(String)}).
     * If settings is null, the preview is disabled for all areas. If no area is selected the
     * settings will be ignored
     *
     * @param settings
     */
    public void updateBorderPreviewForSelection(BorderSettings settings) {

        if (settings == null) {
            disableBorderPreview();
            return;
        }

        if (mSelectedArea != null) {

            synchronized (mCacheElementsLock) {
                IRenderElement el = mCacheElements.get(mSelectedArea);
                if (el != null) {
                    el.setBorderSettingsPreview(settings);
                }
            }

            // Listeners are told to redraw only when a selection exists, even if it has no cached
            // element.
            if (mListenerOnInvalidated != null) {
                mListenerOnInvalidated.onInvalidated();
            }
        }
    }

    /**
     * Sets provided settings to all areas.
     * If settings is null, the preview is disabled for all areas.
     *
     * @param settings
     */
    public void updateBorderPreviewForAll(BorderSettings settings) {
        if (settings == null) {
            disableBorderPreview();
            return;
        }

        synchronized (mCacheElementsLock) {
            for (IRenderElement el : mCacheElements.values()) {
                el.setBorderSettingsPreview(settings);
            }
        }

        if (mListenerOnInvalidated != null) {
            mListenerOnInvalidated.onInvalidated();
        }
    }

    /**
     * Clears the preview for all areas
     */
    public void disableBorderPreview() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement el : mCacheElements.values()) {
                el.setBorderSettingsPreview(null);
            }
        }

        if (mListenerOnInvalidated != null) {
            mListenerOnInvalidated.onInvalidated();
        }
    }

    @Override
    public void setArtworkDrawer(IArtworkDrawer drawer) {
        mArtworkDrawer = drawer;
    }


    private ImageController getImageCacheController() {
        return mImageController;
    }

    /**
     * Falls back to a ratio of 1 when the area has no cached element.
     */
    public float getPreviewAspectRatio(String areaId) {
        IRenderElement el = getRenderElement(areaId);
        if (el == null) {
            return 1;
        }
        return el.getPreviewAspectRatio();
    }

    /**
     * Renders the element of the given area as preview with the given height.
     *
     * @param canvas
     * @param areaId
     * @param targetSize
     * @return false if there is no element or it is empty
     */
    public boolean drawPreview(ICanvas canvas, String areaId, int targetSize) {

        IRenderElement el = getRenderElement(areaId);
        if (el == null) {
            return false;
        }

        if (el.isEmpty()) {
            return false;
        }

        float scaleFactor = (float) targetSize;
        int w = (int) (el.getPreviewAspectRatio() * scaleFactor);

        el.renderPreview(canvas, w, scaleFactor, true);

        return true;
    }

    /**
     * @param areaId        the area id of the item, to which the flag was assigned
     * @param drawWithFlags
     */
    public void setForceDrawEmptyPlaceholder(String areaId, boolean drawWithFlags) {
        IRenderElement el = getRenderElement(areaId);
        if (el == null) {
            return;
        }

        el.setForceDrawEmptyPlaceholder(drawWithFlags);
    }

    public void clearForceDrawEmptyPlaceholder() {
        synchronized (mCacheElementsLock) {
            for (IRenderElement el : mCacheElements.values()) {
                el.setForceDrawEmptyPlaceholder(false);
            }
        }
    }

    /**
     * Looks up the element under the cache lock; returns null for unknown ids.
     */
    public IRenderElement getRenderElement(String areaId) {
        IRenderElement el;

        synchronized (mCacheElementsLock) {
            el = mCacheElements.get(areaId);
        }
        return el;
    }

    /**
     * Turns a failing validation into null; draw, drawAboveArtwork and invalidate treat null as no
     * group to render.
     */
    @Override
    protected Group getGroup() {
        try {
            return super.getGroup();
        } catch (ProjectDocument.ValidationException e) {
            return null;
        }
    }

    @Override
    public boolean draw(ICanvas canvas) {
        // Uses the ids set through setElementsToLeaveOut and setElementsToDrawOnTop.
        return draw(canvas, mElementsToLeaveOut, mElementsToDrawOnTop);
    }


    /**
     * Returns true when another frame is needed. A missing group returns true without drawing, and
     * an uninitialized engine returns false after the save; the finally block restores the canvas
     * in both cases.
     */
    public boolean draw(ICanvas canvas, Collection<String> elementsToExclude, Collection<String> elementsToDrawLast) {
        Group group = getGroup();
        if (group == null) {
            // Nothing to show
            return true;
        }
        /* perfctr */
        long starttime_1 = PerfCtr.startMeasure();

        canvas.save();

        try {
            /* perfctr */
            long starttime_2 = PerfCtr.startMeasure();

            if (!isInitialized()) {
                return false;
            }

            // Copies the view matrix values into a matrix made by the canvas's own graphics, so
            // the engine's matrix object is never passed to a foreign canvas.
            float[] matv = new float[9];
            mViewMatrix.getValues(matv);
            IMatrix mat = canvas.getGraphics().createMatrix();
            mat.setValues(matv);
            canvas.concat(mat);

            RectF fullRectBleed = getFullRectBleed();
            RectF fullRectCut = getFullRectCut();
            // The viewport corners are converted into view coordinates. With a project rotation,
            // the rect is mapped through the inverse rotation about the cut center, so the drawer
            // gets the bounding box of the visible area in unrotated coordinates.
            mTmpRectF.set(convertWindowXToViewX(0), convertWindowYToViewY(0), convertWindowXToViewX(mViewPortWidth), convertWindowYToViewY(mViewPortHeight));


            if (hasProjectRotation()) {
                canvas.rotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
                mTmpMatrix.setRotate(-getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
                mTmpMatrix.mapRect(mTmpRectF);
            }

            if (mArtworkDrawer != null) {
                mArtworkDrawer.setProjectGroup(getProjectGroupId(), getProjectRotation());
                mArtworkDrawer.drawBackground(canvas, fullRectBleed, fullRectCut, mTmpRectF.left, mTmpRectF.top, mTmpRectF.right, mTmpRectF.bottom);
            }

            /* perfctr */
            PerfCtr.stopMeasure("pre-assemble", starttime_2);

            boolean incompleteRender = false;
            // The first assemble pass renders the regular z-order, followed by the draw-last ids.
            incompleteRender |= assemble(canvas, group, mViewMatrixS, elementsToExclude, elementsToDrawLast, false);

            /* perfctr */
            starttime_2 = PerfCtr.startMeasure();

            if (mArtworkDrawer != null) {
                // Foreground drawing is synchronized on the drawer, so no other thread that locks
                // the same drawer can touch it during the call.
                synchronized (mArtworkDrawer) {
                    mArtworkDrawer.drawForeground(canvas, fullRectBleed, fullRectCut, mTmpRectF.left, mTmpRectF.top, mTmpRectF.right, mTmpRectF.bottom);
                }
            }

            // With an extra pass enabled, the caller draws these elements later through
            // drawAboveArtwork.
            if (!mRenderAboveArtworkInExtraPass) {
                if (doRenderAboveArtwork(canvas) == DrawAboveArtworkState.REDRAW) {
                    incompleteRender |= true;
                }
            }

            if (elementsToDrawLast != null && !elementsToDrawLast.isEmpty()) {
                // The on-top pass draws only the checkerboard overlay with the draw-last elements
                // cut out. It always returns false, so it never adds to incompleteRender.
                incompleteRender |= assemble(canvas, group, mViewMatrixS, elementsToExclude, elementsToDrawLast, true);
            }

            /* perfctr */
            PerfCtr.stopMeasure("post-assemble", starttime_2);

            return incompleteRender;


        } finally {
            /* perfctr */
            PerfCtr.stopMeasure("PRE_Cewe:draw", starttime_1);

            canvas.restore();
        }
    }

    public boolean getRenderAboveArtworkInExtraPass() {
        return mRenderAboveArtworkInExtraPass;
    }

    public void setRenderAboveArtworkInExtraPass(boolean enable) {
        mRenderAboveArtworkInExtraPass = enable;
    }

    /**
     * When {@link #setRenderAboveArtworkInExtraPass(boolean)} was called with true parameter, this method should be called externally. The render engine will draw all elements, which
     * has to be draw above the artwork.
     *
     * @param canvas
     */
    public DrawAboveArtworkState drawAboveArtwork(ICanvas canvas) {
        if (getGroup() == null) {
            return DrawAboveArtworkState.NO_REDRAW;
        }

        /* perfctr */
        long starttime_1 = PerfCtr.startMeasure();
        long starttime_2 = PerfCtr.startMeasure();

        if (!isInitialized()) {
            return DrawAboveArtworkState.NO_REDRAW;
        }

        canvas.save();

        float[] matv = new float[9];
        mViewMatrix.getValues(matv);
        IMatrix mat = canvas.getGraphics().createMatrix();
        mat.setValues(matv);
        canvas.concat(mat);

        DrawAboveArtworkState decision = DrawAboveArtworkState.NO_REDRAW;
        if (hasProjectRotation()) {
            canvas.save();
            canvas.rotate(getProjectRotation(), getFullRectCut().centerX(), getFullRectCut().centerY());
            decision = decision.higher(doRenderAboveArtwork(canvas));
            canvas.restore();
        } else {
            decision = decision.higher(doRenderAboveArtwork(canvas));
        }

        canvas.restore();

        return decision;
    }

    /**
     * Renders the elements which are drawn above the artwork.
     *
     * @param canvas
     * @return {@link DrawAboveArtworkState#REDRAW} if an element needs another frame, {@link DrawAboveArtworkState#JUST_FINISHED} if all elements are done
     */
    protected DrawAboveArtworkState doRenderAboveArtwork(ICanvas canvas) {
        DrawAboveArtworkState decision = DrawAboveArtworkState.NO_REDRAW;
        List<IRenderElement> copy;
        synchronized (mRenderAboveArtwork) {
            copy = new ArrayList<>(mRenderAboveArtwork);
        }
        for (IRenderElement el : copy) {
            Area area;
            synchronized (mAreaCache) {
                area = mAreaCache.get(el.getId());
            }
            if (area == null || area.getParentGroup().getId() == mPrjGroupId) {
                if (renderAboveArtwork(el, canvas, mViewMatrixS)) {
                    decision = decision.higher(DrawAboveArtworkState.REDRAW);
                } else {
                    decision = decision.higher(DrawAboveArtworkState.JUST_FINISHED);
                }
            }
        }
        return decision;
    }

    private IPaint mPaintAssemble;
    /**
     * Reused by draw for the inverse project rotation of the viewport rect.
     */
    private IMatrix mTmpMatrix;
    private IBitmap mCheckerboardTile;

    /**
     * Decodes the raw tile on first use with the caller's graphics and then keeps it for the
     * engine's lifetime; the stream is closed in every case and close errors are ignored.
     */
    private IBitmap getCheckerboardTile(IGraphics graphics) {
        if (mCheckerboardTile == null) {
            InputStream in = mUIController.getContext().getResources().openRawResource(R.raw.checkerboard_tile);
            try {
                mCheckerboardTile = graphics.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignore) {
                    // nothing to do
                }
            }
        }
        return mCheckerboardTile;
    }

    @Override
    public void setListenerOnInvalidated(ListenerOnInvalidated listener) {
        mListenerOnInvalidated = listener;
    }

    @Override
    public void setListenerOnRender(AbsProjectEngineController.ListenerOnRender listener) {
        mListenerOnRender = listener;
    }

    /**
     * Creates the RE implementation for the provided area
     *
     * @param area           the area to render
     * @param useBufferCache true to use the render buffer and prepare caches
     * @param useErrorRE     true to set the element to error if the area is marked with a missing resource
     * @return The RE or null if none could be created
     */
    protected IRenderElement createRenderElement(Area area, boolean useBufferCache, boolean useErrorRE) {

        if (area.getMarkerHelper().isKeepOutZone()) {
            return new RE_KeepOutZone(mGraphics, area);
        }

        IRenderElement renderElement = null;
        ImageCache renderCache = null;
        ImageCache prepareCache = null;

        if (useBufferCache) {
            renderCache = mRenderBufferCache;
            prepareCache = mPrepareCache;
        }

        switch (area.getType()) {
            case Drawing:
                PPMRDrawing drawing = new PPMRDrawing(area, area.getAbstraction(AreaDrawing.class));
                // A drawing is tied to the first entangled area as its lead;
                // restoreEntangledAreasZOrder and the selection checks in assemble rely on that
                // lead.
                Area leadArea = mAreaHelper.getFirstEntangledArea(area);
                renderElement = new RE_Drawing(mGraphics, renderCache, (RDrawing) drawing, getVFSPool(), leadArea, prepareCache, this);
                break;
            case HtmlWithAddress:
                PPMRHTML textWithAddress = new PPMRHTML(area.getAbstraction(AreaHtmlWithAddress.class));
                renderElement = new RE_Html(mGraphics, renderCache, (RHTML) textWithAddress, mCacheHTML, mEmptyStringText, mEmptyStringSignature, mProject, mFixedMaxResText);
                break;
            case Html:
                PPMRHTML text = new PPMRHTML(area.getAbstraction(AreaHtml.class));
                renderElement = new RE_Html(mGraphics, renderCache, (RHTML) text, mCacheHTML, mEmptyStringText, mEmptyStringSignature, mProject, mFixedMaxResText);
                break;
            case SVG:
                PPMRSVG svg = new PPMRSVG(area.getAbstraction(AreaSVG.class), RType.SVG);
                renderElement = new RE_Svg(mGraphics, renderCache, (RSVG) svg, getImageCacheController(), prepareCache, getProject());
                break;
            case ProductionBackground:
            case Image:
                PPMRImage image = null;

                if (area.getType() == AreaType.Image) {
                    AreaImage ppmArea = area.getAbstraction(AreaImage.class);
                    image = new PPMRImage(ppmArea);
                } else if (area.getType() == AreaType.ProductionBackground) {
                    AreaProductionBackground background = area.getAbstraction(AreaProductionBackground.class);

                    // A production background without alignment or background gets no element;
                    // neither does one whose inner matrix fails with an IOException.
                    if (background.getAlignment() == null || background.getBackground() == null) {
                        return null;
                    }

                    try {
                        image = new PPMRImage(area,
                                background.getBackground(),
                                background.getAlignment().getInnerMatrix(getProject().getDSPool(), background));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    throw new NotYetImplementedException();
                }

                renderElement = new RE_Image(mGraphics, renderCache, prepareCache, image, getImageCacheController(), mPlaceholderImageDefault, id -> mUIController.getURILoadingProgress(id), mProject, mImagePreviews);
                // An element already in error at construction reports it through setError, which
                // marks the area. Otherwise, with useErrorRE set, an area flagged ERR_RES_MISSING
                // puts the element straight into error.
                if (renderElement.isError()) {
                    setError(renderElement, renderElement.getError());
                } else if (useErrorRE && area.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING)) {
                    renderElement.setToError();
                }
                break;
            case SVGCalendarium:
                AreaSVGCalendarium svgPPM = area.getAbstraction(AreaSVGCalendarium.class);
                renderElement = new RE_Svg(mGraphics, renderCache, (RSVG) new PPMRSVG(svgPPM, RType.SVG), getImageCacheController(), prepareCache, getProject());

                break;
            default:
                // Unknown types are logged and get no element; callers skip null results.
                Log.e(getClass(), "Unknown element type to render: " + area.getType().toString());
                return null;
        }

        renderElement.setProjectOrientation(getProjectOrientation());
        applySpecificSettings(renderElement);
        return renderElement;
    }


    /**
     * Creates, prepares and renders temporary render elements of the given group.
     *
     * @param canvas
     * @param printGroup
     * @param scale
     * @param useBufferCache
     * @param progressCallback
     * @return false if an element failed or the thread was interrupted
     */
    public boolean assembleForPreview(ICanvas canvas, Group printGroup, float scale, boolean useBufferCache, ProgressCallback<Float> progressCallback) {
        boolean result = true;
        List<Area> areas = printGroup.getSortedAreas();
        List<IRenderElement> areasToPrepare = new ArrayList<IRenderElement>(64);
        List<IRenderElement> areasToDraw = new ArrayList<IRenderElement>(64);
        List<IRenderElement> createdCacheElements = new ArrayList<IRenderElement>(64);
        // Progress is counted against the number of all areas, including skipped ones; with 10
        // areas of which 2 are invisible, this phase ends at 8/10 = 0.8 of its interval.
        ProgressCallback<Float> preparePreviewMonitor = progressCallback == null ? null : ComposedProgress.interval(progressCallback, 0, 0.8f);

        // Create the render elements and prepare them
        int counter = 0;
        for (Area area : areas) {
            if (Thread.currentThread().isInterrupted()) {
                // the draw loop below removes and destroys the elements made so far
                result = false;
                break;
            }
            if (area.getVisibility() == Area.Visibility.INVISIBLE) {
                continue;
            }
            if (area.getMarkerHelper().isEditorHint()) {
                continue;
            }
            if (shouldBeLeftOut(area.getId())) {
                continue;
            }

            IRenderElement el;
            try {
                el = createRenderElement(area, useBufferCache, false);
                if (el == null) {
                    continue;
                }
                synchronized (mCacheElementsLock) {
                    if (!mCacheElements.containsKey(el.getId())) {
                        mCacheElements.put(el.getId(), el);
                        createdCacheElements.add(el);
                    }
                }
            } catch (Exception err) {
                if (!traceContainsInterrupt(err)) {
                    Log.e(getClass(), err);
                }
                result = false;
                continue;
            }

            el.setExpensiveEffectsEnabled(false);
            Log.d(getClass(), "preparing for preview: " + el.getId());
            synchronized (areasToPrepare) {
                areasToPrepare.add(el);
            }

            if (el.isPrepareNeeded(scale)) {
                try {
                    RefObject<Throwable> exRef = new RefObject<Throwable>();
                    // Prepare runs on the render pool, but get blocks this thread until it
                    // completes. A throwable from inside the task is carried out through exRef and
                    // rethrown, so it reaches setError like a failure of get itself.
                    Future<Void> prepareFuture = mThreadPoolRenderAndPrepare.submit(() ->

                    {
                        try {
                            el.prepare(scale, useBufferCache);

                        } catch (Throwable t) {
                            exRef.set(t);
                        }
                        return null;
                    });
                    prepareFuture.get();
                    if (exRef.get() != null) {
                        throw exRef.get();
                    }
                } catch (Throwable e) {
                    Log.e(getClass(), e);
                    setError(el, e);
                    result = false;
                }

            }

            synchronized (areasToDraw) {
                areasToDraw.add(el);
            }

            if (preparePreviewMonitor != null) {
                counter++;
                preparePreviewMonitor.notifyProgress(counter * 1f / areas.size());
            }
        }
        ProgressCallback<Float> drawPreviewMonitor = progressCallback == null ? null : ComposedProgress.interval(progressCallback, 0.8f, 1f);

        // Draw elements
        int counter1 = 0;
        // Each element in areasToPrepare was added to areasToDraw in the same iteration of the
        // first loop, so the wait normally ends on its first check; otherwise it polls every 20 ms
        // and stops on interruption.
        for (final IRenderElement el : areasToPrepare) {
            int idx = 0;
            boolean prepared = false;
            try {
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        result = false;
                        break;
                    }
                    if (idx > 30 * 1000) {
                        Log.e(getClass(), String.format("Skipping %s due to timeout", el.getId()));
                        result = false;
                        continue;
                    }
                    synchronized (areasToDraw) {
                        prepared = areasToDraw.contains(el);
                    }
                    if (prepared) {
                        break;
                    }
                    try {
                        Thread.sleep(20);
                        idx += 20;
                    } catch (InterruptedException err) {
                        Thread.currentThread().interrupt();
                        result = false;
                        break;
                    }
                }
                if (prepared) {

                    // Elements listed for high res render in high res for this preview only; the
                    // flag is reset in the finally block.
                    if (shouldBeHighRes(el.getId())) {
                        el.setForceHighRes(true);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        result = false;
                        continue;
                    }

                    try {
                        el.disableContentSetAnim();

                        el.render(canvas, scale, IRenderElement.RenderMode.PREVIEW);
                    } catch (Throwable err) {
                        Log.e(getClass(), err);
                        setError(el, err);
                        result = false;
                    } finally {
                        el.setForceHighRes(false);
                    }
                }
            } finally {
                // Runs for every element, even after an interrupt or a render error, so each
                // temporary element leaves the cache and is destroyed.
                boolean created = false;
                synchronized (createdCacheElements) {
                    if (createdCacheElements.contains(el)) {
                        createdCacheElements.remove(el);
                        created = true;
                    }
                }
                if (created) {
                    synchronized (mCacheElementsLock) {
                        mCacheElements.remove(el.getId());
                    }
                }
                el.destroy();
                if (drawPreviewMonitor != null) {
                    counter1++;
                    drawPreviewMonitor.notifyProgress(counter1 * 1f / areasToPrepare.size());
                }
            }
        }

        // Remove the newly generated render elements from the cache
        synchronized (mCacheElementsLock) {
            // Removes any created elements that are still in the cache.
            for (IRenderElement el : createdCacheElements) {
                mCacheElements.remove(el.getId());
            }
        }

        return result;
    }

    /**
     * Renders the element above the artwork. If the element is done and not swapped, it is removed from the elements
     * rendered above the artwork.
     *
     * @param el
     * @param canvas
     * @param viewMatrixS
     *
     * @return the result of the render call: true if the element needs to be drawn again
     */
    protected boolean renderAboveArtwork(IRenderElement el, ICanvas canvas, float viewMatrixS) {
        boolean hasRendered = false;

        try {
            hasRendered = el.render(canvas, viewMatrixS, IRenderElement.RenderMode.RENDER_CLIPPED);
            if (!hasRendered && el.getSwapRenderElement() == null && !mAccumulateRenderAboveArtwork) {
                doNotRenderAboveArtwork(el);
            }
        } catch (Throwable e) {
            Log.e(getClass(), e);
            setError(el, e);
        }

        return hasRendered;

    }

    /**
     * Forces the element of the given area to update
     *
     * @param areaId
     */
    public void invalidateArea(String areaId) {
        // Sets the force-update flag while holding the cache lock; ids without an AbsRenderElement
        // are ignored.
        synchronized (mCacheElementsLock) {
            IRenderElement el = mCacheElements.get(areaId);
            if (el instanceof AbsRenderElement) {
                ((AbsRenderElement) el).setForceUpdate(true);
            }
        }
    }

    /**
     * Renders the cached elements in z-order.
     *
     * @param drawOnTopPass if true, only the overlay which covers everything except the elements to draw last is drawn
     * @return true if some element is not complete and another frame is needed
     */
    private boolean assemble(ICanvas canvas, Group group, float viewScale, Collection<String> elementsToExclude,
                             Collection<String> elementsToDrawLast, boolean drawOnTopPass) {
        /* perfctr */
        long starttime_1 = PerfCtr.startMeasure();
        onBeginAssembleElements(canvas);
        try {
            // Only the normal pass fills the cut rect with opaque white, so the on-top pass does
            // not paint over the page.
            if (!drawOnTopPass) {
                IPaint paint = createPaintAssemble(canvas.getGraphics());
                canvas.drawRect(getFullRectCut(), paint);
            }

            /* perfctr */
            long starttime_2 = PerfCtr.startMeasure();
            HashMap<String, IRenderElement> elements;
            List<String> ordered;
            try {
                // Copies the map and the order under the lock, so rendering runs without holding
                // it while a rebuild may swap both.
                synchronized (mCacheElementsLock) {
                    elements = new HashMap<>(mCacheElements);
                    ordered = new ArrayList<>(mCacheElementsOrdered);
                }
            } finally {
                PerfCtr.stopMeasure("assemble::pcs1", starttime_2);
            }

            // Progress uses this count: with 10 ordered elements and 3 pending, the listener gets
            // (10 - 3) / 10 = 0.7.
            int elementCount = ordered.size();
            // a null entry marks the begin of the elements drawn on top
            List<String> renderOrder = new ArrayList<>(ordered.size() * 2);
            renderOrder.addAll(ordered);
            // In the normal pass the draw-last ids follow the regular order, so they are rendered
            // twice: once in place and once at the end. The on-top pass replaces the list with the
            // null marker followed by those ids.
            if (elementsToDrawLast != null) {
                if (drawOnTopPass) {
                    renderOrder.clear();
                    renderOrder.add(null);
                }
                renderOrder.addAll(elementsToDrawLast);
            }

            // number of elements which are not finished yet
            int pendingCount = 0;
            boolean incompleteRender = false;

            /* perfctr */
            long starttime_3 = PerfCtr.startMeasure();
            try {
                GroupId projectGroupId = getProjectGroupId();
                boolean drawOnTop = false;
                for (String areaId : renderOrder) {
                    if (areaId == null) {
                        canvas.save();
                        IMatrix matrix = canvas.getMatrix();
                        IMatrix identity = canvas.getGraphics().createMatrix();
                        canvas.setMatrix(identity);
                        canvas.setMatrix(matrix);
                        // leave out the elements drawn on top
                        for (String topId : elementsToDrawLast) {
                            IRenderElement topEl = elements.get(topId);
                            if (topEl != null) {
                                topEl.addClipRect(canvas, IRegion.Op.DIFFERENCE);
                            }
                        }
                        // With the identity matrix set, the checkerboard is tiled in canvas pixels
                        // and the oversized rect covers everything that the clip leaves open.
                        canvas.setMatrix(identity);
                        // cover everything else with a checkerboard pattern
                        IPaint paint = canvas.getGraphics().createPaint();
                        paint.setShader(paint.getGraphics().createBitmapShader(
                                getCheckerboardTile(paint.getGraphics()),
                                IShader.TileMode.REPEAT, IShader.TileMode.REPEAT));
                        paint.setAlpha(255);
                        paint.setStyle(IPaint.Style.FILL);
                        canvas.drawRect(-100000.0f, -100000.0f, 100000.0f, 100000.0f, paint);
                        canvas.restore();
                        if (drawOnTopPass) {
                            // The on-top pass ends right after the overlay, so the ids that follow
                            // the marker are not rendered in it.
                            return false;
                        }
                        drawOnTop = true;
                        continue;
                    }

                    Area area;
                    synchronized (mAreaCache) {
                        area = mAreaCache.get(areaId);
                    }
                    // In multi-group mode, only areas whose parent group id equals the current
                    // project group id by reference are drawn; areas missing from mAreaCache are
                    // still drawn.
                    if (mMultiGroup && area != null && area.getParentDocument() != null && area.getParentGroup() != null
                            && projectGroupId != area.getParentGroup().getId()) {
                        continue;
                    }

                    IRenderElement el = elements.get(areaId);
                    if (el == null) {
                        continue;
                    }
                    // Excluded ids are skipped only before the overlay marker.
                    if (elementsToExclude != null && !drawOnTop && elementsToExclude.contains(areaId)) {
                        continue;
                    }
                    // In single-group mode, keep-out zones follow setShowKeepOutZones on every
                    // frame.
                    if (!mMultiGroup && el instanceof RE_KeepOutZone) {
                        el.setVisible(mShowKeepOutZones);
                    }

                    // The area can be stale against the render data, so a failing flag update is
                    // only logged.
                    if (!el.isPreparing() && area != null) {
                        try {
                            area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.LOADING, false);
                        } catch (Throwable t) {
                            Log.d(getClass(), "Model does not match render-data!");
                        }
                    }

                    // An element counts as pending while it is preparing, when a prepare is
                    // scheduled for it now, or while its loading placeholder is forced and its
                    // area is still flagged LOADING. A forced placeholder is dropped once the area
                    // loses that flag.
                    if (el.isPreparing()) {
                        pendingCount++;
                    } else if (el.isPrepareNeeded(viewScale)) {
                        prepareRenderElement(el, mUsePrepareCache, mViewMatrixS);
                        pendingCount++;
                    } else if (el.isForceDrawLoadingPlaceholder()) {
                        boolean loading;
                        if (area != null) {
                            try {
                                loading = area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING);
                            } catch (Throwable t) {
                                Log.d(getClass(), "Model does not match render-data!");
                                loading = true;
                            }
                        } else {
                            loading = true;
                        }
                        if (loading) {
                            pendingCount++;
                        } else {
                            el.setForceDrawLoadingPlaceholder(false);
                        }
                    }

                    // The queued refresh runs here on the drawing thread while the element's
                    // preparation lock is held. If the lock is busy, the refresh stays queued and
                    // the element counts as pending, which asks for another frame.
                    if (!el.isPreparing()) {
                        if (el.tryLockPreparation()) {
                            try {
                                Runnables.runIfNotNull(mRefreshList.remove(el.getId()));
                            } finally {
                                el.unlockPreparation();
                            }
                        } else {
                            pendingCount++;
                        }
                    }

                    /* perfctr */
                    long starttime_4 = PerfCtr.startMeasure();
                    try {
                        if (drawOnTop) {
                            el.setDrawingOnTop(IRenderElement.DrawOnTopMode.MODE_DRAW);
                        }
                        // Forced high res applies to the configured ids and to draw-last ids; the
                        // finally block resets it and the on-top mode after each element.
                        if (shouldBeHighRes(el.getId()) || elementsToDrawLast != null && elementsToDrawLast.contains(el.getId())) {
                            el.setForceHighRes(true);
                        }
                        Area leadArea = el instanceof RE_Drawing ? ((RE_Drawing) el).getLeadArea() : null;
                        synchronized (mRenderAboveArtwork) {
                            // elements above the artwork are drawn by doRenderAboveArtwork
                            if (!mRenderAboveArtwork.contains(el)) {
                                if (mSelectedArea != null && (el.getId().equals(mSelectedArea)
                                        || leadArea != null && leadArea.getId().equals(mSelectedArea))) {
                                    incompleteRender |= el.render(canvas, viewScale, mSelectedAreaRenderMode);
                                } else {
                                    incompleteRender |= el.render(canvas, viewScale, IRenderElement.RenderMode.RENDER_CLIPPED);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(getClass(), "can't render: " + el.getId(), t);
                        setError(el, t);
                        // A render failure marks the element and requests another frame.
                        incompleteRender = true;
                    } finally {
                        el.setDrawingOnTop(IRenderElement.DrawOnTopMode.MODE_NONE);
                        el.setForceHighRes(false);
                        PerfCtr.stopMeasure("assmble::render", starttime_4);
                    }

                    // A buffer invalidation is queued on the render pool and the element counts as
                    // pending until it is done.
                    if (el.isBufferInvalidateNeeded()) {
                        invalidateRenderElement(el);
                        pendingCount++;
                    }

                    if (el.isDestroyed()) {
                        /* perfctr */
                        long starttime_5 = PerfCtr.startMeasure();
                        // Removes the id only if the instance now cached under it is itself
                        // destroyed; a rebuild may have put a live element under the same id.
                        synchronized (mCacheElementsLock) {
                            IRenderElement cached = mCacheElements.get(areaId);
                            if (cached != null && cached.isDestroyed()) {
                                Log.d(getClass(), "Removing element " + areaId + " in renderer!");
                                mCacheElements.remove(areaId);
                            }
                        }
                        PerfCtr.stopMeasure("assemble::pcs3", starttime_5);
                    } else if (el.isHighResNeeded(viewScale)) {
                        renderElementInHighRes(el);
                    }
                }
            } finally {
                PerfCtr.stopMeasure("assemble::pcs2", starttime_3);
            }

            /* perfctr */
            long starttime_6 = PerfCtr.startMeasure();
            try {
                // After each rebuild, progress is reported on every frame until one frame has
                // nothing pending; that frame reports onRendered once and stops further reports.
                if (mNotifyRendering && mListenerOnRender != null) {
                    if (pendingCount == 0) {
                        mListenerOnRender.onRendered(group.getId());
                        mNotifyRendering = false;
                    } else {
                        mListenerOnRender.onRender((float) (elementCount - pendingCount) / elementCount);
                    }
                }
                // Pending elements request another frame even when every render call completed,
                // unless loading elements are ignored; the prepare cache is switched back on only
                // after such a complete frame.
                if (!incompleteRender) {
                    if (pendingCount > 0 && !mIgnoreLoadingElements) {
                        incompleteRender = true;
                    }
                    if (!mUsePrepareCache) {
                        mUsePrepareCache = true;
                    }
                }
            } finally {
                PerfCtr.stopMeasure("assemble::listener", starttime_6);
            }

            return incompleteRender;
        } finally {
            PerfCtr.stopMeasure("assemble", starttime_1);
            onEndAssembleElements(canvas);
        }
    }

    @Override
    public void setSelectedAreaRenderMode(IProjectRenderEngine.RenderMode mode) {
        // Any other mode leaves the current selection render mode unchanged.
        switch (mode) {
            case RENDER_AS_OVERLAY:
                mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_AS_OVERLAY;
                break;
            case RENDER_CLIPPED:
                mSelectedAreaRenderMode = IRenderElement.RenderMode.RENDER_CLIPPED;
                break;
            default:
                break;
        }
    }

    /**
     * Per default this does nothing - may be overwritten by subclasses.
     *
     * @param area
     * @param info
     */
    @Override
    public void addAreaInfo(Area area, IAreaInfoProvider.IAreaInfo info) {
        // override me
    }

    /**
     * Per default this does nothing - may be overwritten by subclasses.
     */
    @Override
    public void clearAreaInfos() {
        // override me
    }

    /**
     * Per default this does nothing - may be overwritten by subclasses.
     *
     * @param id
     */
    @Override
    public void remAreaInfo(String id) {
        // override me
    }

    /**
     * Hook for subclasses, called at the start of each assemble pass; a draw with draw-last ids
     * runs it twice.
     */
    protected void onBeginAssembleElements(ICanvas canvas) {
    }

    /**
     * Hook for subclasses, called from the finally block of each assemble pass, so it also runs
     * after early returns and errors.
     */
    protected void onEndAssembleElements(ICanvas canvas) {
    }


    /**
     * Records which thread took an element's preparation lock, so unlockPreparation releases only
     * entries taken by the calling thread.
     */
    static class PreparationLock {
        IRenderElement renderElement;
        Thread lockingThread;
    }

    public final java.util.ArrayList<PreparationLock> mPrepLockedElements = new java.util.ArrayList<>();

    /**
     * Matches the throwable's trace through Lang.matchTrace against the three interruption
     * exception types, so that cancelled work is not reported as an area error.
     */
    private boolean traceContainsInterrupt(Throwable t) {
        return Lang.matchTrace(t, Lang.unmatched(m -> false),
                Lang.is(InterruptedException.class, m -> true),
                Lang.is(InterruptedIOException.class, m -> true),
                Lang.is(InterruptedRuntimeException.class, m -> true));
    }


    /**
     * Empty elements get no error. Otherwise the element goes into error and its area is flagged
     * as missing a resource. If that fails, the original error is attached as suppressed on API 19
     * and higher, where addSuppressed exists, and the failure is logged.
     */
    @TargetApi(19)
    private void setError(IRenderElement el, Throwable err) {
        try {
            if (el.isEmpty()) {
                // nothing to report for empty elements
                return;
            }
            el.setToError();
            AreaHelper.setIssueResMissing(getData().getArea(el.getId()), err);
        } catch (Throwable t) {
            if (API.getSdkVersion() >= 19) {
                t.addSuppressed(err);
            }
            Log.e(getClass(), "Can't set error tag to Area", t);
        }
    }

    /**
     * Flags the area's issue as content served only from cache; failed high-res renders use this
     * instead of setError, so the element itself is not set to error.
     */
    @TargetApi(19)
    private void setIssue(IRenderElement el, Throwable err) {
        try {
            AreaHelper.setIssueResOnlyCache(getData().getArea(el.getId()), err);
        } catch (Throwable t) {
            if (API.getSdkVersion() >= 19) {
                t.addSuppressed(err);
            }
            Log.e(getClass(), "Can't set error tag to Area", t);
        }
    }

    public void setIgnoreInvalidates(boolean ignoreInvalidates) {
        mIgnoreInvalidates = ignoreInvalidates;
    }

    /**
     * Invalidates the render elements of the current project group.
     * Rendering on the canvas still works based on the elements currently in the cache.
     */
    @Override
    public void invalidate() {
        // Rebuilds only the current project group and is skipped while invalidates are ignored.
        invalidate(false, Arrays.asList(getProjectGroupId()));
    }

    /**
     * Sets the project group and invalidates it, even if invalidates are currently ignored.
     */
    public synchronized void forceInvalidateWithProjectGroup(GroupId projectGroupId) {
        // Sets the group before invalidating, so the rebuild's group check and logging use the new
        // group.
        setProjectGroupId(projectGroupId);
        invalidate(true, Arrays.asList(projectGroupId));
    }

    /**
     * Invalidates all groups.
     *
     * @param force
     */
    public void invalidateAllGroups(boolean force) {
        Collection<Group> groups = getData().getGroups();
        // Requests a rebuild of every group in the document.
        invalidate(force, Collections.map(groups, group -> group.getId()));
    }

    /**
     * The rebuild's per-area tasks run on this pool, which has one thread per processor.
     * mInvalidateLock is only ever tried, never waited on, so a rebuild that finds it held returns
     * at once.
     */
    private ExecutorService mInvalidatePool = new ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), "invalidate"));
    private Executor mInvalidateExec = Exec.from(mInvalidatePool);
    private FlatLock mInvalidateLock = new FlatLock();

    public void setGroupInvalidCallback(GroupInvalidCallback callback) {
        mGroupInvalidCallback = callback;
    }

    /**
     * The next five fields coalesce rebuild requests: requested ids collect in the set, and while
     * a task exists, further calls only add ids and merge force flags, all under
     * mInvalidateTaskLock.
     */
    GroupInvalidCallback mGroupInvalidCallback;
    Task mInvalidateTask = null;
    boolean mInvalidateForceAgain = false;
    Set<GroupId> mInvalidateGroupIds = new TreeSet<>();
    Object mInvalidateTaskLock = new Object();

    /**
     * Collects requested groups and starts at most one rebuild task at a time on the main
     * executor. That task copies the old map, then builds new or reused elements for each
     * requested group on the invalidate pool and waits for all of them. After that it destroys the
     * leftovers, swaps in the new map and order, and finally either starts one follow-up rebuild
     * for requests that arrived meanwhile or notifies the invalidated listener. E.g. calls for G1,
     * G2 and G1 during a rebuild lead to one follow-up rebuild for {G1, G2}.
     */
    protected void invalidate(boolean force, Collection<GroupId> updateGroups) {
        if (mIgnoreInvalidates && !force) {
            return;
        }
        // The base invalidation runs before the group check, so it happens even when no group is
        // available.
        super.invalidate();
        if (getGroup() == null) {
            Log.e(getClass(), "Invalidate but NO GROUP!");
            return;
        }

        /*
         * invalidate may be called very often, so the requests are collected while a rebuild is running
         * and handled afterwards in one go
         */
        synchronized (mInvalidateTaskLock) {
            // consume and collect the invalidate groups
            mInvalidateGroupIds.addAll(updateGroups);
            if (mInvalidateTask != null) {
                mInvalidateForceAgain |= force;
                return;
            }
            // nothing is currently running
            mInvalidateForceAgain = false;

            mInvalidateTask = Task.create(Exec.inMain(), () -> {
                    long starttime = PerfCtr.startMeasure();
                    if (!mInvalidateLock.tryLock()) {
                        return Result.none(); // don't log this
                    }
                    try {
                        // The ids are copied and cleared at the start, so requests that arrive
                        // during this rebuild are left for the follow-up run.
                        Set<GroupId> groupIds = new TreeSet<>(mInvalidateGroupIds);
                        mInvalidateGroupIds.clear();

                        Log.d(getClass(), "### invalidate currentGroup: " + getProjectGroupId() + "  updateGroups: " + groupIds.toString());
                        /* make a local copy of old render elements to properly dispose the old ones. */
                        HashMap<String, IRenderElement> elementsNew;
                        HashMap<String, IRenderElement> elementsOld;

                        synchronized (mCacheElementsLock) {
                            elementsOld = new HashMap<>(mCacheElements);
                            elementsNew = new HashMap<>();

                            // The null checks run after the old map has already been copied.
                            if (mCacheElements == null) {
                                mCacheElements = new HashMap<>();
                            }

                            if (mCacheElementsOrdered == null) {
                                mCacheElementsOrdered = new ArrayList<>();
                            }
                        }

                        // stays true as long as no previous element is reused
                        RefBoolean hadInitialEmptyRe = new RefBoolean(true);

                        List<String> newCacheOrderList = new ArrayList<>();
                        // Create task list
                        Task.create(Exec.blocking(), () -> {

                            List<Runnable> pendingRunnables = new LinkedList<>();
                                synchronized (mAreaCache) {
                                    mAreaCache.clear();
                                }

                                List<Task> taskList = new ArrayList<>();
                                // Seeds the task list with a finished task, so withAll always has
                                // at least one task to wait for.
                                taskList.add(Task.create(Result.none()));
                                // Don't render all previews instantly
                                this.setDelayLowRes(true);
                                for (Group group : getData().getGroups()) {
                                    if (groupIds.contains(group.getId())) {
                                        if (mGroupInvalidCallback != null) {
                                        mGroupInvalidCallback.invalidateGroup(group.getId());
                                    }
                                        // neuen rendercache aufbauen
                                        List<Area> areas = group.getSortedAreas();
                                        final int areaCount = areas.size();
                                    // The loop index i becomes the render order, counting
                                    // invisible areas too, so render orders can have gaps.
                                    for (int i = 0; i < areaCount; i++) {
                                        final int _i = i;
                                        final Area area = areas.get(i);
                                        if (!area.isVisible()) {
                                            continue;
                                        }
                                        synchronized (mAreaCache) {
                                            mAreaCache.put(area.getId(), area);
                                        }
                                        final String areaId = area.getId();
                                        final IRenderElement el = elementsOld.get(areaId);

                                        newCacheOrderList.add(areaId);
                                        if (el == null) {
                                            // ein neu erzeugtes Element
                                            taskList.add(0, Task.create(mInvalidateExec, () -> {
                                                    try {
                                                        IRenderElement el2 = createRenderElement(area, true, false);
                                                        if (el2 != null) {
                                                            if (mEnableCreateAnim) {
                                                                el2.enableCreateAnim();
                                                            }
                                                            el2.setForceDrawLoadingPlaceholder(area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING));
                                                            synchronized (elementsNew) {
                                                                el2.setRenderOrder(_i);
                                                                elementsNew.put(areaId, el2);
                                                            }

                                                            if (el2 instanceof AbsRenderElement) {
                                                                scheduleRefresh(area, (AbsRenderElement) el2, _i);
                                                            }
                                                        } else {
                                                            Log.e(getClass(), "!!! FAILED TO CREATE RENDER ELEMENT !!!");
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e(getClass(), e);
                                                    }
                                                return Result.none();
                                            }));

                                        } else {
                                            // ein bisher existierendes Element
                                            hadInitialEmptyRe.set(false);
                                            // wenn die Elemente nach wie vor auf der Seite sind, so sollen sie nicht verschwinden

                                            taskList.add(Task.create(mInvalidateExec, () -> {
                                                    // A reused element keeps showing its current content
                                                    // instead of an empty placeholder until its
                                                    // animation stops, then gets a refresh for the
                                                    // updated area.
                                                    if (el instanceof AbsRenderElement) {
                                                        AbsRenderElement abs = (AbsRenderElement) el;
                                                        abs.disableShowEmptyPlaceholderTillAnimStops();
                                                        abs.setForceDrawLoadingPlaceholder(area.getMarkerHelper().hasAreaFlag(Markers.AreaFlag.LOADING));

                                                        scheduleRefresh(area, abs, _i);
                                                    }

                                                synchronized (elementsNew) {
                                                    elementsNew.put(areaId, el);
                                                }
                                                return Result.none();
                                            }));
                                        }

                                        synchronized (elementsNew) {
                                            if ((areaCount < 1 && elementsOld.size() > 0)) {
                                                hadInitialEmptyRe.set(false);
                                            }
                                        }
                                    }
                                } else { // for multi project groups the elements of groups which were not updated are kept
                                    // In multi-group mode, the elements of groups that were not
                                    // requested are kept with their order; in single-group mode
                                    // they fall out and are destroyed below.
                                    if (mMultiGroup) {
                                    List<Area> areas = group.getSortedAreas();
                                    for (Area area : areas) {
                                        if (!area.isVisible()) {
                                            continue;
                                        }
                                        final String areaId = area.getId();
                                        if (elementsOld.containsKey(areaId)) {
                                            synchronized (elementsNew) {
                                                elementsNew.put(areaId, elementsOld.get(areaId));
                                            }
                                            newCacheOrderList.add(areaId);
                                            synchronized (mAreaCache) {
                                                mAreaCache.put(area.getId(), area);
                                            }
                                        }
                                    }
                                }
                                }
                            }

                            Task.withAll(Exec.inBackground(), dummy -> {
                                return Result.none();
                            }, taskList.toArray(new Task[taskList.size()])).await();

                            return Result.ok(pendingRunnables);
                        }).whenDone(Exec.blocking(), pendingResult -> {
                            if (pendingResult.hasErr()) {
                                return Result.err(pendingResult.getErr());
                            }

                            // Every old element missing from the new map has destroy() called and
                            // its refresh dropped. With destroy animations on and no first fill,
                            // it is first put back into the new map at min(old render order, list
                            // size), so it can animate out. E.g. old order 5 with 3 new ids puts
                            // it at index 3. assemble drops it once it reports destroyed.
                            for (IRenderElement el : elementsOld.values()) {
                                if (!elementsNew.containsKey(el.getId())) {
                                    // wenn dieser nicht neu ist, so entferne ihn
                                    if (mEnableDestroyAnim) {
                                        if (!hadInitialEmptyRe.get()) {
                                            // keep the element for its destroy animation
                                                el.enableDestroyAnim();
                                                elementsNew.put(el.getId(), el);
                                                newCacheOrderList.add(Math.min(el.getRenderOrder(), newCacheOrderList.size()), el.getId());
                                            }
                                        }
                                        el.destroy();
                                        mRefreshList.remove(el.getId());
                                    }

                                }

                            if (hadInitialEmptyRe.get()) {
                                for (IRenderElement elem : elementsNew.values()) {
                                    elem.disableContentSetAnim();
                                }
                            }

                                // Both animation flags are one-shot and reset after each rebuild.
                                mEnableCreateAnim = false;
                            mEnableDestroyAnim = false;

                                mCacheHTML.clear();
                                synchronized (mCacheElementsLock) {
                                    Log.d(getClass(), "Invalidated - new elements: " + elementsNew.size());
                                    // den Cache ersetzen...
                                    mCacheElements = elementsNew;
                                    mCacheElementsOrdered = newCacheOrderList;
                                }

                                AbsProjectEngineController.ListenerOnRender listenerOnRender = mListenerOnRender;
                                if (listenerOnRender != null) {
                                    listenerOnRender.onRender();
                                }
                            // Enables progress reporting in assemble for the new element set.
                            mNotifyRendering = true;

                            List<Runnable> pendingRunnables = pendingResult.get();
                            synchronized (pendingRunnables) {
                                for (Runnable runnable : pendingRunnables) {
                                        runnable.run();
                                    }
                            }
                            return Result.none();
                        }).whenDone(Exec.blocking(), result -> {
                            // Lowers the low-res delay counter 100 ms later on the main looper,
                            // which pairs with the setDelayLowRes(true) call earlier in the
                            // rebuild.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        // Re-enable low res calculation
                                this.setDelayLowRes(false);
                            }, 100);
                            return Result.none();
                        }).whenDone(Exec.blocking(), result -> {
                            // Clearing the task under the lock lets new invalidate calls start a
                            // task again; if requests arrived meanwhile, a follow-up rebuild runs
                            // with the merged force flag.
                            synchronized (mInvalidateTaskLock) {
                                mInvalidateTask = null;
                                //if there are invalidate requests while we are currently processing the last call, just invalidate again
                                if (!mInvalidateGroupIds.isEmpty()) {
                                    invalidate(mInvalidateForceAgain, mInvalidateGroupIds);
                                } else if (mListenerOnInvalidated != null) {
                                    mListenerOnInvalidated.onInvalidated();
                                }
                            }
                            return Result.none();
                        });
                    } catch (Throwable t) {
                        t.printStackTrace();
                        throw t;
                    } finally {

                        PerfCtr.stopMeasure("PRE_Cewe.invalidate()", starttime);
                        // Unlocking in the finally block lets the next rebuild acquire the lock
                        // even when this one threw.
                        mInvalidateLock.unlock();
                    }
                return Result.none();
            });

        }
    }

    /**
     * Set by each rebuild and cleared by assemble after the first frame with nothing pending.
     */
    private boolean mNotifyRendering;

    public void setShowKeepOutZones(boolean show) {
        mShowKeepOutZones = show;
    }

    /**
     * Refresh and prepare pools have one thread per processor, while high-res jobs use a single
     * thread and therefore run one at a time. destroy shuts all four down and sets them to null.
     */
    private ExecutorService mThreadPoolScheduleRefresh = new ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(mThreadGroup, "scheduleRefresh"));
    private ExecutorService mThreadPoolRenderAndPrepare = new ForkedExecutorService(Runtime.getRuntime().availableProcessors(), new ThreadGroup(mThreadGroup, "render"));
    private ExecutorService mThreadPoolRenderHighRes = new ForkedExecutorService(1, new ThreadGroup(mThreadGroup, "renderHighRes"));
    private ExecutorService mThreadPoolUpdateEffectPreview = MoreExecutors.listeningDecorator(new SingleTaskExecutor(new NamedThreadFactory("update effect previews", 5)));

    /**
     * Converts the area on the refresh pool, stores a runnable that repeats the refresh with the
     * same converted object, and runs it once at once. A later call for the same id replaces the
     * stored runnable, so assemble only repeats the newest one.
     */
    protected void scheduleRefresh(Area a, AbsRenderElement re, int order) {
        if (mThreadPoolScheduleRefresh == null) {
            return;
        }

        mThreadPoolScheduleRefresh.submit(() -> {
            RObject ro = WDYPPM2Render.convert(mProject, a);
            mRefreshList.put(re.getId(), () -> refresh(ro, re, order));

            refresh(ro, re, order);
        });
    }

    private void refresh(RObject ro, AbsRenderElement re, int order) {
        final float scale = mViewMatrixS;
        // Skips while the view scale is 0, the value at which prepareRenderElement would refuse to
        // submit anyway.
        if (scale == 0) {
            return;
        }
        if (re.isDestroyed()) {
            return;
        }
        if (ro == null) {
            return;
        }
        applySpecificSettings(re);
        re.updateRenderObject(ro);
        // Error and warning state is reset unless the element is already RENDER_READY.
        if (re.getState() == null || re.getState() != AbsRenderElement.State.RENDER_READY) {
            re.resetErrorAndWarning();
        }
        prepareRenderElement(re, true, scale);
        re.setRenderOrder(order);

        synchronized (mCacheElementsLock) {
            // Puts the element back under its id into whichever map is current at this moment.
            mCacheElements.put(re.getId(), re);
        }
    }

    /**
     * Delays the high res jobs as long as it is set to true.
     */
    public void setDelayHighResJobs(boolean isDelayed) {
        mDelayHighRes = isDelayed;
    }

    /**
     * Submits at most one high-res job per id at a time. Each job waits in 100 ms steps while
     * high-res jobs are delayed, renders only if the element is still cached, and removes its id
     * from the queue in the finally block so a later frame can request it again. The listener and
     * onPreparedElement are called only when the render was attempted.
     */
    private Future<Void> renderElementInHighRes(final IRenderElement element) {
        if (mThreadPoolRenderHighRes == null) {
            return null;
        }
        synchronized (mHighResQueue) {
            if (mHighResQueue.contains(element.getId())) {
                return null;
            }
            mHighResQueue.add(element.getId());
        }
        return mThreadPoolRenderHighRes.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    do {
                        if (element.isDestroyingOrDestroyed()) {
                            return null;
                        }

                        // Wait for delay = true condition
                        if (mDelayHighRes) {
                            // Sleep 100ms and check condition again
                            Thread.sleep(100);
                        }
                    }

                    while (mDelayHighRes);

                    final String id = element.getId();

                    synchronized (mCacheElementsLock) {
                        if (!mCacheElements.containsKey(id)) {
                            return null;
                        }
                    }

                    try {

                        Throwable laseException = getData().getException(id);
                        element.renderHighRes(mViewMatrixS);
                        // Issue flags are cleared only if the exception recorded before the render
                        // is still the same object afterwards. E.g. if exception E was recorded
                        // and the render succeeds without a new one, E and the flags are removed;
                        // a new failure in between keeps them.
                        if (laseException != null && laseException == getData().getException(id)) {
                            mAreaHelper.clearAllIssueFlags(getData().getArea(id));
                            getData().removeException(id);
                        }

                    } catch (Throwable t) {
                        // Failures of empty elements and interruptions are not flagged; other
                        // failures mark the area through setIssue and are logged.
                        boolean reNotEmpty = !element.isEmpty();
                        if (reNotEmpty && !traceContainsInterrupt(t)) {
                            setIssue(element, t);
                            Log.e(getClass(), t);
                        }
                    }
                } finally {
                    synchronized (mHighResQueue) {
                        mHighResQueue.remove(element.getId());
                    }
                }

                if (mListenerOnInvalidated != null) {
                    mListenerOnInvalidated.onInvalidated();
                }

                onPreparedElement(element);
                return null;
            }
        });
    }

    protected void onPreparedElement(IRenderElement element) {
    }

    /**
     * Rebuilds the element's buffer on the render pool if it is still alive and cached; failures
     * mark the element, and the listener is told to redraw in every other case.
     */
    private Future<Void> invalidateRenderElement(final IRenderElement element) {
        if (mThreadPoolRenderAndPrepare == null) {
            return null;
        }

        return mThreadPoolRenderAndPrepare.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (element.isDestroyingOrDestroyed()) {
                    return null;
                }

                final String id = element.getId();
                synchronized (mCacheElementsLock) {
                    if (!mCacheElements.containsKey(id)) {
                        return null;
                    }
                }

                try {
                    element.invalidateBuffer(mViewMatrixS);
                } catch (Throwable e) {
                    Log.e(getClass(), e);
                    setError(element, e);
                }

                if (mListenerOnInvalidated != null) {
                    mListenerOnInvalidated.onInvalidated();
                }

                return null;
            }
        });
    }

    /**
     * @param element
     * @param useCache  flag if the prepare caches should be used
     * @param viewScale
     * @return
     */
    private Future<Void> prepareRenderElement(final IRenderElement element, final boolean useCache, final float viewScale) {
        if (mThreadPoolRenderAndPrepare == null || viewScale == 0) {
            return null;
        }

        return mThreadPoolRenderAndPrepare.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (element.isDestroyingOrDestroyed()) {
                    return null;
                }

                final String id = element.getId();
                synchronized (mCacheElementsLock) {
                    if (!mCacheElements.containsKey(id)) {
                        return null;
                    }
                }

                // Wait while low res preparation is delayed
                synchronized (mDelayLowRes) {
                    while (mDelayLowRes.get() != 0) {
                        mDelayLowRes.wait();
                    }
                }

                try {
                    Throwable laseException = getData().getException(id);
                    element.prepare(viewScale, useCache);
                    // Uses the same rule as the high-res job: old issue flags are cleared only
                    // when no new exception replaced the one recorded before prepare.
                    if (laseException != null && laseException == getData().getException(id)) {
                        mAreaHelper.clearAllIssueFlags(getData().getArea(id));
                        getData().removeException(id);
                    }
                } catch (Throwable throwable) {
                    boolean reNotEmpty = !element.isEmpty();
                    if (reNotEmpty && !traceContainsInterrupt(throwable)) {
                        setError(element, throwable);
                    }
                }

                if (mListenerOnInvalidated != null) {
                    mListenerOnInvalidated.onInvalidated();
                }

                onPreparedElement(element);

                return null;
            }
        });
    }


    /**
     * Runs on the single effect-preview executor. A RENDER_READY element applies the settings; any
     * other element is prepared instead and this call's settings are not applied. Interruptions
     * are logged but not marked as element errors.
     */
    private Future<Void> updateEffectPreview(final RE_Image element, final List<FilterSettings> settingsList) {
        if (mThreadPoolUpdateEffectPreview == null) {
            return null;
        }

        return mThreadPoolUpdateEffectPreview.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (element.isDestroyingOrDestroyed()) {
                    return null;
                }

                final String id = element.getId();
                synchronized (mCacheElementsLock) {
                    if (!mCacheElements.containsKey(id)) {
                        return null;
                    }
                }

                try {
                    if (element.getState() == AbsRenderElement.State.RENDER_READY) {
                        element.updateEffectPreview(settingsList);
                    } else {
                        element.prepare(mViewMatrixS, true);
                    }
                } catch (Throwable e) {
                    Log.e(getClass(), e);
                    if (!(e instanceof InterruptedException || e instanceof InterruptedIOException)) {
                        setError(element, e);
                    }
                }

                if (mListenerOnInvalidated != null) {
                    mListenerOnInvalidated.onInvalidated();
                }

                return null;
            }
        });
    }

    /**
     * Controls if empty areas should draw a placeholder or not.
     *
     * @param enable
     */
    public void setEmptyPlaceholdersEnabled(boolean enable) {
        // An unchanged value returns at once; otherwise the flag is set and applied to every
        // cached element under the cache lock.
        if (enable == mEmptyPlaceholdersEnabled) {
            return;
        }

        synchronized (mCacheElementsLock) {
            mEmptyPlaceholdersEnabled = enable;

            for (IRenderElement element : mCacheElements.values()) {
                applySpecificSettings(element);
            }
        }
    }

    /**
     * Allows the same treatment as for {@link #setEmptyPlaceholdersEnabled(boolean)} but for borders.
     *
     * @param enable
     */
    public void setEmptyBordersEnabled(boolean enable) {
        // Only stores the flag; elements pick it up the next time applySpecificSettings runs for
        // them, e.g. on creation, refresh or reapplySpecificSettings.
        mEmptyBordersEnabled = enable;
    }

    /**
     * Applies the engine wide settings to the element.
     *
     * @param element
     */
    protected void applySpecificSettings(final IRenderElement element) {
        element.setDrawEmptyPlaceholders(mEmptyPlaceholdersEnabled);
        element.setDrawEmptyBorders(mEmptyBordersEnabled);
        if (element instanceof AbsRenderElement) {
            ((AbsRenderElement) element).setEnableContentAnim(false);
        }
    }

    /**
     * Elements with the given id will not be included into the next project render pass.
     *
     * @param elementIds
     */
    public void setElementsToLeaveOut(Collection<String> elementIds) {
        // The collection is stored as given and read by shouldBeLeftOut and draw.
        synchronized (mMiscListLock) {
            mElementsToLeaveOut = elementIds;
        }
    }

    protected boolean shouldBeLeftOut(String areaId) {
        // A null collection leaves nothing out.
        synchronized (mMiscListLock) {
            if (mElementsToLeaveOut == null) {
                return false;
            }

            return mElementsToLeaveOut.contains(areaId);
        }
    }

    /**
     * Elements with the given id will be drawn on top of all other elements.
     *
     * @param elementIds
     */
    public void setElementsToDrawOnTop(Collection<String> elementIds) {
        // The collection is stored as given and read by draw as its draw-last ids.
        synchronized (mMiscListLock) {
            mElementsToDrawOnTop = elementIds;
        }
    }

    /**
     * Elements with given id will always be rendered in high res.
     *
     * @param elementIds
     */
    public void setElementsToDrawInHighRes(Collection<String> elementIds) {
        // Read by shouldBeHighRes for both assemble and the group previews.
        synchronized (mMiscListLock) {
            mElementsToDrawInHighRes = elementIds;
        }
    }

    protected boolean shouldBeHighRes(String areaId) {
        synchronized (mMiscListLock) {
            if (mElementsToDrawInHighRes == null) {
                return false;
            }

            return mElementsToDrawInHighRes.contains(areaId);
        }
    }

    /**
     * Enables the 'create' animation for new render elements on next invalidate. This will be automatically disabled after invalidate is done.
     */
    public void enableCreateAnimations() {
        // Read by the creation tasks of the next rebuild, which resets it.
        mEnableCreateAnim = true;
    }

    /**
     * Disabels the 'create' animation for new render elements on next invalidate.
     */
    public void disableCreateAnimations() {
        // Takes effect for the creation tasks of the next rebuild.
        mEnableCreateAnim = false;
    }

    /**
     * Enables the 'destroy' animation for every removable render element on next invalidate. This will be automatically disabled after invalidate is done.
     */
    public void enableDestroyAnimations() {
        // Read by the next rebuild, which resets it.
        mEnableDestroyAnim = true;
    }

    /**
     * Disable prepare-cache for next assemble. This will be automatically enabled after next assemble is called
     */
    public void disablePrepareCacheInNextDraw() {
        // assemble switches the cache back on after the next frame that needs no redraw.
        mUsePrepareCache = false;
    }

    /**
     * Locks the preparation of the element of the given area for the current thread
     * until {@link #unlockPreparation(String)} is called.
     *
     * @param areaId
     */
    public void lockPreparation(final String areaId) {
        IRenderElement element;
        synchronized (mCacheElementsLock) {
            element = mCacheElements.get(areaId);
        }

        if (element == null) {
            return;
        }

        element.lockPreparation();

        PreparationLock l = new PreparationLock();
        l.lockingThread = Thread.currentThread();
        l.renderElement = element;
        synchronized (mPrepLockedElements) {
            mPrepLockedElements.add(l);
        }
    }

    /**
     * Searches newest first, so nested locks on the same area by one thread are released in
     * reverse order. A missing entry is logged with a fresh Throwable to capture the caller's
     * stack.
     */
    public void unlockPreparation(final String areaId) {
        synchronized (mPrepLockedElements) {
            for (int i = mPrepLockedElements.size() - 1; i >= 0; i--) {
                PreparationLock l = mPrepLockedElements.get(i);
                if (l.renderElement.getId().equals(areaId) && l.lockingThread.equals(Thread.currentThread())) {
                    mPrepLockedElements.remove(i);
                    l.renderElement.unlockPreparation();
                    return;
                }
            }
        }
        Log.e(getClass(), "No locking entry found! This is likely a state-error!", new Throwable());
    }

    /**
     * @param dataSourceId the provided data source id to refresh
     */
    public void forceInvalidateDataSource(String dataSourceId) {
        // Directly create a new list to iterate to avoid concurrency conflicts
        final ArrayList<IRenderElement> elements = new ArrayList<>(128);
        synchronized (mCacheElementsLock) {
            elements.addAll(mCacheElements.values());
        }

        for (IRenderElement element : elements) {
            if (element instanceof RE_Image) {
                RE_Image re = (RE_Image) element;
                Id fileId = re.getFile();

                if (fileId == null) {
                    continue;
                }

                if (dataSourceId.equals(fileId.getDataSourceId())) {
                    re.removeFromPrepareCache();
                    re.clearHighRes();
                    prepareRenderElement(element, false, mViewMatrixS);
                }
            }
        }
    }

    /**
     * Enables or disables the delay of low res preparation jobs
     *
     * @param enable true to enable delay; false to disable delay
     */
    public void setDelayLowRes(boolean enable) {
        if (enable) {
            mDelayLowRes.incrementAndGet();
        } else {
            synchronized (mDelayLowRes) {
                if (mDelayLowRes.decrementAndGet() == 0) {
                    mDelayLowRes.notifyAll();
                }
            }

        }
    }


    /**
     * If true, elements which are still loading don't request another frame
     */
    public void setIgnoreLoadingElements(boolean ignore) {
        // Read by assemble when it decides whether pending elements ask for another frame.
        mIgnoreLoadingElements = ignore;
    }


    /**
     * Calls apply specific settings for all elements.
     */
    public void reapplySpecificSettings() {
        // Applies the current placeholder and border flags to every cached element and turns off
        // their content animation.
        synchronized (mCacheElementsLock) {
            for (IRenderElement elem : mCacheElements.values()) {
                applySpecificSettings(elem);
            }
        }
    }

    /**
     * Forces the element to "refresh"
     *
     * @param id
     */
    public void forceUpdate(String id) {
        // Fetches the element under the lock but sets the flag after releasing it; ids without an
        // AbsRenderElement are ignored.
        IRenderElement element;
        synchronized (mCacheElementsLock) {
            element = mCacheElements.get(id);
        }

        if (element instanceof AbsRenderElement) {
            ((AbsRenderElement) element).setForceUpdate(true);
        }
    }

    public boolean isEmptyBordersEnabled() {
        return mEmptyBordersEnabled;
    }

    @Override
    public void updateEntangledAreas(String areaId) {
        IRenderElement el;
        synchronized (mCacheElementsLock) {
            el = mCacheElements.get(areaId);
        }

        if (el != null) {
            el.updateEntangledAreas();
        }
    }

}
