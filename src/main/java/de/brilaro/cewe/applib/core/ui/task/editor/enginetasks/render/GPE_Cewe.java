/*
 * Produces one preview bitmap per group of a project and keeps the bitmaps in two tiers: a
 * persistent key-value image store, keyed by project id plus group name, and a small in-memory
 * ring of bitmaps loaded from that store. createGroupPreviews fixes the preview size and queues a
 * pass on a single render thread. That pass renders, through the PRE_Cewe engine, each group
 * missing from the store, reports progress to the listener and records a content hash per group.
 * draw serves a bitmap from the ring or the store, and otherwise paints a loading image.
 * invalidateGroupPreview compares a fresh content hash with the recorded one on a forked thread;
 * when they differ it drops the stored image, empties the ring and schedules one delayed pass.
 * destroy interrupts this work and releases the engine and the ring bitmaps on another thread.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render;

import android.util.Pair;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.Rect;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCache;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageCacheKVStoreAndroid;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IGroupPreviewEngine;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.AreaSVGCalendarium;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.log.Log;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidPaint;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class GPE_Cewe<PrjDocument extends ProjectDocument> implements
        IGroupPreviewEngine<ICanvas, IPaint, GroupId> {

    private static final boolean DEBUG_DISABLE_CACHE = false;

    /**
     * Pending delayed render pass posted by invalidateGroupPreview. It is non-null from posting
     * until it runs, so several invalidations within the delay share one pass. Guarded by
     * mRunRenderPreviewLock.
     */
    private Runnable mRunRenderPreviews;
    private Object mRunRenderPreviewLock = new Object();

    /**
     * Set by destroy and checked by draw and between groups in the render loop, so work stops
     * early once the engine is torn down.
     */
    private boolean mDestroyed = false;

    /**
     * Content hash from getKeyLong last recorded for each group by a render pass.
     * invalidateGroupPreview compares against it to decide whether a preview is stale. Guarded by
     * mCacheLock.
     */
    private HashMap<GroupId, Integer> mLongKeys = new HashMap<GroupId, Integer>();
    private Object mCacheLock = new Object();

    private final ExecutorService mThreadPoolRenderPreviews;
    private final CWProject<PrjDocument> mProject;
    private final PRE_Cewe mEngineRenderPreview;

    private IGraphics mGraphics;
    private ImageCache mPreviewCache;

    /**
     * Fixed-size ring of bitmaps loaded from the persistent store. mRAMCacheIdx is the next slot
     * to overwrite, and the bitmap in an overwritten slot is destroyed.
     */
    private final Pair<GroupId, IBitmap>[] mRAMCache;
    private int mRAMCacheIdx;

    private PreviewEngineListener mListener;

    private UIController mUiController;

    private Integer mPreviewWidth;
    private Integer mPreviewHeight;
    private IPaint mPreviewTextPaint;
    /**
     * Holds the threads forked by invalidateGroupPreview, so destroy can interrupt and kill them
     * together.
     */
    private ThreadGroup mThreads = new ThreadGroup(ThreadUtils.getUppermostThreadGroup(), this
            .getClass
                    ().getName());

    private int mBackgroundColor;

    // Loading preview
    private IBitmap loadingBitmap;
    private IPaint mLoadingPaint;

    public GPE_Cewe(UIController uiController, PRE_Cewe engine,
                    CWProject<PrjDocument> project, int RAMCacheSize, int backgroundColor) {
        this.mGraphics = uiController.getGraphicsForEngines();
        this.mUiController = uiController;
        this.mEngineRenderPreview = engine;
        this.mEngineRenderPreview.setProject(project);
        this.mProject = project;
        // One worker thread means submitted passes run one after another, so two passes never
        // render at the same time.
        this.mThreadPoolRenderPreviews = Executors.newFixedThreadPool(1, new NamedThreadFactory
                ("rendering group previes", 1, true));
        this.mPreviewCache = new ImageCacheKVStoreAndroid("PersistentCacheElements");
        // Every slot starts null; a size of N keeps at most N bitmaps in memory.
        this.mRAMCache = new Pair[RAMCacheSize];
        this.mRAMCacheIdx = 0;
        mBackgroundColor = backgroundColor;

        // Image that drawLoadingPreview scales into a preview while the real one is not yet
        // stored.
        loadingBitmap = AndroidBitmap.decodeResource(uiController.getContext(), R.drawable.storyboard_loading);
        mLoadingPaint = new AndroidPaint();
        mLoadingPaint.setAntiAlias(true);
    }

    @Override
    public void draw(ICanvas target, IPaint paint, GroupId group) {
        // Before createGroupPreviews has set the size, or after destroy, nothing is drawn.
        if (mPreviewWidth == null || mDestroyed){
            return;
        }
        IBitmap cached = getCachedPreview(null, group);
        // A cached bitmap belongs to the RAM ring, so it is drawn here without being destroyed.
        if (cached != null) {
            target.drawBitmap(cached, 0, 0, paint);
            return;
        }
        // On a miss, a temporary bitmap receives the loading image via getPreview and is destroyed
        // once drawn. The real preview shows on a later draw, after a render pass has stored it.
        IBitmap placeholder = mGraphics.createBitmap(mPreviewWidth, mPreviewHeight);
        try {
            target.drawBitmap(getPreview(placeholder, group), 0, 0, paint);
        } finally {
            placeholder.destroy();
        }
    }

    @Override
    public void createGroupPreviews(int groupWidth, int groupHeight) {
        // The size is set before renderPreviews because the render task reads it for each bitmap
        // it creates.
        mPreviewWidth = groupWidth;
        mPreviewHeight = groupHeight;
        mPreviewTextPaint = mGraphics.createPaint();
        mPreviewTextPaint.setColor(0xff000000);
        mPreviewTextPaint.setTextSize(UIProperties.dipToPix(12));
        renderPreviews();
    }

    // Renders all previews missing from the persistent cache on the render thread pool
    private void renderPreviews() {
        // After destroy has shut the pool down, submit would be rejected, so nothing is queued.
        if (!this.mThreadPoolRenderPreviews.isShutdown()) {
            this.mThreadPoolRenderPreviews.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        List<Group> groups;
                        groups = mProject.getModel().get().getGroups();
                        int groupCount = groups.size();
                        for (int i = 0; i < groupCount; i++) {
                            if (mDestroyed)
                                return null;
                            Group group = groups.get(i);
                            // The short key only tells whether an image exists. A stale image
                            // stays in the store until invalidateGroupPreview removes it.
                            String key = getKeyShort(group.getId());
                            // Groups already in the store are skipped, so a pass after an
                            // invalidation re-renders only groups whose images were removed.
                            if (!mPreviewCache.hasImage(key, null)) {
                                IBitmap bitmap = null;
                                try {
                                    // Render the preview
                                    bitmap = mGraphics.createBitmap
                                            (mPreviewWidth, mPreviewHeight);
                                    ICanvas canvas = mGraphics.createCanvas(bitmap);
                                    // The background is filled first so the engine draws over the
                                    // preview colour rather than over uninitialised pixels.
                                    canvas.drawColor(mBackgroundColor);
                                    mEngineRenderPreview.drawGroupPreview(canvas, group
                                            .getId(), mPreviewWidth, mPreviewHeight, null);
                                    // Write the preview into the persistent cache
                                    putCachedPreview(group.getId(), bitmap);
                                    // The bitmap is destroyed once the group is handled. Only the
                                    // persistent cache keeps the preview.
                                } catch (Throwable e) {
                                    // A failing group is logged and skipped; its progress and
                                    // content hash are still recorded below.
                                    Log.e(getClass(), "failed creating preview for group: " +
                                            i, e);
                                } finally {
                                    if (bitmap != null) {
                                        bitmap.destroy();
                                    }
                                }
                            }
                            // Progress is i/groupCount, reported before the index advances. With 4
                            // groups the listener gets 0, 0.25, 0.5 and 0.75.
                            if (mListener != null) {
                                mListener.onPreviewCreated(group.getId(), i / (float) groupCount);
                            }
                            // Recorded for each group reached, whether or not it was rendered in
                            // this pass.
                            int key_long = getKeyLong(group);
                            synchronized (mCacheLock) {
                                mLongKeys.put(group.getId(), key_long);
                            }
                        }
                    } catch (Throwable t) {
                        // Interruptions caused by destroy's shutdownNow end the task quietly. Any
                        // other error is rethrown and held by the Future that submit returns.
                        if (!Interrupt.traceContainsInterrupt(t)) {
                            throw t;
                        }
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void invalidateGroupPreview(final GroupId group) {
        // Runs off the caller's thread inside mThreads, so destroy can interrupt it; the caller
        // does not wait for the outcome.
        Forked.forkInto(mThreads, () -> {
            try {
                boolean haveLongKey = false;
                int key_long = 0;
                boolean haveGroup = false;
                synchronized (mCacheLock) {
                    haveLongKey = mLongKeys.containsKey(group);
                }
                // Holding the model lock keeps the group from disappearing between hasGroup and
                // getGroup.
                synchronized (mProject.getModel().get()) {
                    haveGroup = mProject.getModel().get
                            ().hasGroup(group);
                    if (haveGroup && haveLongKey) {
                        // The long key is only computed for existing groups that already have
                        // a recorded long key; otherwise key_long stays 0
                        key_long = getKeyLong(mProject.getModel().get().getGroup(group));
                    }
                }
                boolean rerenderPreviews = false;
                synchronized (mCacheLock) {

                    // A re-render is needed when no hash was recorded, or when the group exists
                    // and its hash changed. Example: recorded 42 and fresh 42 means nothing
                    // happens, while fresh 17 triggers a re-render. A recorded hash with no group
                    // goes to the removal branch below instead.
                    if (!haveLongKey || haveGroup && mLongKeys.get(group) != key_long) {
                        rerenderPreviews = true;
                    }

                    // The group was deleted: only its stored image is dropped, and no render pass
                    // is scheduled.
                    if (haveLongKey && !haveGroup) {
                        mPreviewCache.removeImage(getKeyShort(group));

                    } else if (rerenderPreviews) {
                        // At this state the preview has to be recreated because
                        // perhaps a page was added/removed and because of this
                        // all cached previews have to be rendered again.
                        // To be more flexible if more than one preview has to be
                        // created in a short time a delayed runnable is used to
                        // create them
                        mPreviewCache.removeImage(getKeyShort(group));

                        if (!haveGroup) {
                            // The group no longer exists, so there is nothing to render
                            return;
                        }

                        // All slots are emptied, not just this group's, so draw falls back to the
                        // persistent store, which the coming pass refills. Each bitmap is
                        // destroyed before its slot is cleared.
                        for (int i = 0; i < mRAMCache.length; i++) {
                            if (mRAMCache[i] != null) {
                                mRAMCache[i].second.destroy();
                            }
                            mRAMCache[i] = null;
                        }
                        // Taken while mCacheLock is held; the posted runnable takes only this
                        // lock, so the order stays mCacheLock then mRunRenderPreviewLock.
                        synchronized (mRunRenderPreviewLock) {
                            if (mRunRenderPreviews == null) {
                                mRunRenderPreviews = new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (mRunRenderPreviewLock) {
                                            // Cleared before renderPreviews, so a later
                                            // invalidation posts a new pass instead of relying on
                                            // this one.
                                            mRunRenderPreviews = null;
                                            renderPreviews();
                                        }
                                    }
                                };
                                // The one-second delay lets invalidations arriving in quick
                                // succession collapse into a single pass.
                                mUiController.postDelayed(mRunRenderPreviews, 1000);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Interruptions from destroy end this worker quietly; other errors are rethrown.
                if (!Interrupt.traceContainsInterrupt(t))
                    throw t;
            }

        });
    }

    @Override
    public void setListener(PreviewEngineListener listener) {
        mListener = listener;
    }

    @Override
    public synchronized void destroy() {
        // Interrupting the forked workers, setting the flag and calling shutdownNow stop new work.
        // The render loop sees mDestroyed before its next group.
        mThreads.interrupt();
        mDestroyed = true;
        mThreadPoolRenderPreviews.shutdownNow();

        // The render engine and the RAM bitmaps are destroyed on another thread, only after
        // killThreadGroup returns or throws InterruptedException and the render pool has ended.
        Forked.fork(() -> {

            // An interrupted kill or wait is ignored, and cleanup moves on to the next step.
            try {
                Interrupt.killThreadGroup(mThreads);
            } catch (InterruptedException e) {
            }
            try {
                // Waits with no practical limit for the render task, so the engine is not
                // destroyed while the task is still drawing with it.
                mThreadPoolRenderPreviews.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
            }

            if (mEngineRenderPreview != null) {
                mEngineRenderPreview.destroy();
            }
            // Releases whatever bitmaps remain in the RAM ring.
            for (Pair<GroupId, IBitmap> aMRAMCache : mRAMCache) {
                if (aMRAMCache != null) {
                    aMRAMCache.second.destroy();
                }
            }
        });

    }

    /**
     * Synchronized on this and on mCacheLock. Looks in the RAM ring first, then in the persistent
     * store, and copies a store hit into the ring slot at mRAMCacheIdx.
     */
    private synchronized IBitmap getCachedPreview(IBitmap bitmap, GroupId group) {
        String key = getKeyShort(group);
        synchronized (mCacheLock) {
            // Search RAM-Cache first
            IBitmap cachedImage = getPreviewCacheRAM(group);

            if (cachedImage != null)
                return cachedImage;

            IBitmap cachedAndroidBitmap = mPreviewCache.getImage(key, null);

            if (cachedAndroidBitmap != null) {
                // The ring advances and wraps. With size 3 the index goes 0, 1, 2, 0, so the
                // fourth load destroys the bitmap in slot 0 and replaces it.
                if (mRAMCache[mRAMCacheIdx] != null)
                    mRAMCache[mRAMCacheIdx].second.destroy();
                mRAMCache[mRAMCacheIdx++] = new Pair<>(group, cachedAndroidBitmap);
                mRAMCacheIdx %= mRAMCache.length;
            }
            return cachedAndroidBitmap;
        }
    }

    /**
     * Linear scan that matches GroupId by reference (==), not by equals. It returns the ring's own
     * bitmap, which stays owned by the ring.
     */
    private IBitmap getPreviewCacheRAM(GroupId group) {
        for (Pair<GroupId, IBitmap> aMRAMCache : mRAMCache) {
            if (aMRAMCache != null)
                if (aMRAMCache.first == group) {
                    return aMRAMCache.second;
                }
        }
        return null;
    }

    /**
     * Writes under the short key; mCacheLock serializes the write with cache reads.
     */
    private void putCachedPreview(GroupId group, IBitmap bitmap) {
        String key = getKeyShort(group);
        synchronized (mCacheLock) {
            mPreviewCache.putImage(key, null, null, bitmap, false);
        }
    }

    /**
     * Identifies a group's entry independently of its content, so editing a group keeps the same
     * key. Staleness is detected through getKeyLong instead.
     */
    private final String getKeyShort(GroupId group) {
        return mProject.getId() + group.name();
    }

    /**
     * Locks the parent document and then the group, so areas cannot change during hashing.
     * Starting at 37, each value is folded in as hash*37+value, and int overflow wraps silently.
     * For one area with all-zero geometry (floatToIntBits(0f) is 0), 37^6 = 2565726409 wraps to
     * -1729240887 before any content is added. Sorted areas keep the order, and so the result,
     * stable.
     */
    private final int getKeyLong(Group group) {
        synchronized (group.getParentDocument()) {
            synchronized (group) {
                int hash = 37;

                for (Area area : group.getSortedAreas()) {
                    hash = ((((((hash * 37 + (Float.floatToIntBits(area.getLeft()))) * 37 +
                            (Float.floatToIntBits(area.getTop()))) * 37 +
                            (Float.floatToIntBits(area.getWidth()))) * 37 +
                            (Float.floatToIntBits(area.getHeight()))) *
                            37 + (Float.floatToIntBits(area.getRotation()))));

                    // Only the first matching type in this chain adds content. Image areas add the
                    // image hash, each filter and the nine matrix values.
                    if (area.hasAbstraction(AreaImage.class)) {

                        AreaImage areaImage = area.getAbstraction(AreaImage.class);

                        if (areaImage.getImage() != null) {

                            hash = hash * 37 + areaImage.getImage().hashCode();

                            List<FilterSettings> filters = areaImage.getImageEffects();

                            if (filters != null) {
                                for (FilterSettings filterSettings : filters) {
                                    hash = hash * 37 + filterSettings.hashCode();
                                }
                            }

                            // The matrix is read as nine floats and each float's bits are hashed,
                            // so any move, scale or crop changes the key.
                            float[] f = new float[9];
                            areaImage.getImageMatrix(f);
                            for (int i = 0; i < f.length; i++) {
                                hash = hash * 37 + Float.floatToIntBits(f[i]);
                            }
                        }

                    } else if (area.hasAbstraction(AreaHtml.class)) {

                        AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);

                        if (areaHtml.getMarkup() != null) {

                            hash = hash * 37 + areaHtml.getMarkup().hashCode();
                        }

                    } else if (area.hasAbstraction(AreaDrawing.class)) {

                        AreaDrawing areaDrawing = area.getAbstraction(AreaDrawing.class);

                        float[] f = new float[9];
                        areaDrawing.getDrawingMatrix(f);
                        for (int i = 0; i < f.length; i++) {
                            hash = hash * 37 + Float.floatToIntBits(f[i]);
                        }
                        // The drawing matrix is hashed in every case; the drawing itself is hashed
                        // through its toString text, and only when it is not empty.
                        if (!areaDrawing.isEmpty()) {
                            hash = hash * 37 + areaDrawing.getDrawing().toString().hashCode();
                        }

                    } else if (area.hasAbstraction(AreaSVG.class)) {

                        AreaSVG areaSVG = area.getAbstraction(AreaSVG.class);

                        if (areaSVG.getSVG() != null) {

                            hash = hash * 37 + areaSVG.getSVG().hashCode();
                        }

                    } else if (area.hasAbstraction(AreaSVGCalendarium.class)) {

                        AreaSVGCalendarium areaSVGCalderium = area.getAbstraction
                                (AreaSVGCalendarium.class);

                        if (areaSVGCalderium.getSVG() != null) {

                            hash = hash * 37 + areaSVGCalderium.getSVG().hashCode();
                        }

                    } else if (area.hasAbstraction(AreaProductionBackground.class)) {

                        AreaProductionBackground areaBackground = area.getAbstraction
                                (AreaProductionBackground.class);

                        if (areaBackground.getBackground() != null) {

                            hash = hash * 37 + areaBackground.getBackground().hashCode();
                        }
                    }
                }
                return hash;
            }
        }
    }

    /**
     * Fills the background, then scales the whole loading image into the preview inset by 5dp on
     * each side. Example: a 100x80 px preview where 5dp is 10 px gives a target rectangle of
     * (10,10) to (90,70).
     */
    private void drawLoadingPreview(ICanvas canvas, GroupId group) {
        canvas.drawColor(mBackgroundColor);

        Rect src = new Rect(0, 0, loadingBitmap.getWidth(), loadingBitmap.getHeight());
        Rect dst = new Rect(0 + UIProperties.dipToPix(5), 0 + UIProperties.dipToPix(5),
                mPreviewWidth - UIProperties.dipToPix(5), mPreviewHeight -
                UIProperties.dipToPix(5));

        canvas.drawBitmap(loadingBitmap, src, dst, mLoadingPaint);
    }

    /**
     * Returns a cached bitmap when one exists. Otherwise it paints the loading image into result,
     * or into a new bitmap of preview size when result is null, and returns that.
     */
    private IBitmap getPreview(IBitmap result, GroupId group) {
        if (mPreviewWidth == null) {
            throw new IllegalStateException("You have to preload the group previews first by " +
                    "calling preloadGroupPreviews");
        }
        // On a hit, the cached bitmap is returned in place of result, and result is left
        // untouched.
        IBitmap bitmap = getCachedPreview(result, group);
        if (null != bitmap) {
            return bitmap;
        }
        if (result == null) {
            result = mGraphics.createBitmap(mPreviewWidth, mPreviewHeight);
        } else {
            // A supplied bitmap must match the preview size exactly, because the loading image is
            // laid out for that size.
            if (result.getWidth() != mPreviewWidth || result.getHeight() != mPreviewHeight) {
                throw new IllegalStateException("Size of preview and convert bitmap is not the " +
                        "same.");
            }
        }
        drawLoadingPreview(mGraphics.createCanvas(result), group);
        return result;
    }
}
