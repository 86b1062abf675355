/*
 * Renders an object once into an off-screen bitmap held on the element, then draws that bitmap
 * onto canvases, either as a translucent overlay or clipped with a given alpha. doPrepare produces
 * the bitmap. It takes it from the prepare cache when allowed, or has renderPinned paint a fresh
 * bitmap sized from width, height and resolution scale. Installing a new bitmap destroys the
 * previous one, and doDestroy hands the last one to the destroy executor. Drawing locks the bitmap
 * and skips it if it is already destroyed.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IPaint;

import de.brilaro.cewe.render.model.RObject;

import std.datasource.DSHandle;

public abstract class AbsRenderElementPinned<RObj extends RObject> extends AbsRenderElement<RObj> {
    /**
     * Drawn by both render methods and replaced by doPrepare; while it is null, drawing does
     * nothing.
     */
    protected IBitmap mPinnedBmp;
    /**
     * May be null; doPrepare then neither looks up nor stores bitmaps.
     */
    private final ImageCache mPrepareCache;
    protected final DSHandle mDSHandle;
    public AbsRenderElementPinned(IGraphics graphics, ImageCache asyncCache, RObj obj, ImageCache prepareCache, DSHandle dsHandle) {
        super(graphics, asyncCache, obj, dsHandle);
        this.mPrepareCache = prepareCache;
        this.mDSHandle = dsHandle;
    }

    @Override
    protected void renderAsOverlay(ICanvas canvas, float resScale) throws Exception{
        IPaint paint = createPaint();
        // 120 of 255 draws the overlay at roughly 47% opacity.
        paint.setAlpha(120);
        drawBitmapIntoCanvas(canvas,mPinnedBmp,resScale,paint);
    }

    @Override
    protected void renderClipped(ICanvas canvas, float resScale,int alpha) throws Exception{

        IPaint paint;
        // Full alpha passes a null paint so the bitmap is drawn as is; any lower alpha gets its
        // own paint.
        if(alpha<255) {
            paint = createPaint();
            paint.setAlpha(alpha);
        }else {
            paint = null;
        }
        drawBitmapIntoCanvas(canvas, mPinnedBmp, resScale, paint);
    }

    private void drawBitmapIntoCanvas(ICanvas canvas, IBitmap srcBitmap, float resScale, IPaint paint)throws Exception {
        if(srcBitmap==null){
            return;
        }
        try {
            // The destroyed check and the draw both run under the lock, and the finally block
            // unlocks even when drawing throws.
            srcBitmap.lockBitmap();
            if(!srcBitmap.isDestroyed())
                canvas.drawBitmap(srcBitmap, 0, 0, paint);
        }finally {
            srcBitmap.unlockBitmap();
        }
    }

    /**
     * Size is the element size times scale, rounded; e.g. width 400 at scale 1.5 gives 600. A
     * passed bitmap is reused only at exactly that size, erased to transparent if needed;
     * otherwise it is destroyed and a new one is created.
     */
    private IBitmap createBitmap(IBitmap bitmap, ResScalePinned resScale) {
        int w=  round(getWidth()*resScale.get());
        int h =  round(getHeight()*resScale.get());
        if (bitmap != null) {

            boolean resValid = w==bitmap.getWidth() && h==bitmap.getHeight();
            if (!resValid) {
                bitmap.destroy();
            }else{
                if(isRenderBufferTransparent()) {
                    bitmap.eraseColor(0);
                }
                return bitmap;
            }
        }
        return mGraphics.createBitmap(w, h);
    }

    /**
     * createBitmap gets null here, so each call renders into a new bitmap; errorsIfAny is left
     * null.
     */
    protected BitmapRes createPinnedBitmap(ResScalePinned resScale) throws Exception {
        IBitmap target = createBitmap(null, resScale);
        renderPinned(target,resScale.get());
        return BitmapRes.alloc(target,null);
    }

    protected boolean isUsingPreview() { return false;}
    protected boolean stillHasErrors() { return false;}
    protected void onDoPreparePinnedInCache() throws Exception{}


    /**
     * Removes only the key recorded in doPrepare, which is set only for elements using previews;
     * otherwise this does nothing.
     */
    public void removeFromPrepareCache(){
        if(mLastPrepareKey==null){
            return;
        }
        mPrepareCache.removeImage(""+mLastPrepareKey);
    }

    @Override
    public void doPrepare(ResScalePinned resScale, boolean useCache) throws Exception {

        int key = getPrepareKey(isAnimationRunning(),resScale.get());
        BitmapRes bitmapRes = null;
        IBitmap bmp = null;
        if(mPrepareCache!=null){
            bmp = mPrepareCache.getImage(""+key,null);
            // not all effects provide a preview image; previews are cached under key * 997
            if(bmp==null && isUsingPreview() && stillHasErrors()){
                bmp = mPrepareCache.getImage(""+key*997,null);
            }
        }
        // Cache lookups and stores happen only when caching is requested and no animation runs;
        // during an animation every call renders anew.
        if(useCache && !isAnimationRunning()) {
            if(bmp==null) {
                bitmapRes = createPinnedBitmap(resScale);
                if(bitmapRes.bitmap==null){
                    throw new RuntimeException("not able to load to create pinned bitmap",bitmapRes.errorsIfAny);
                }
                bmp = bitmapRes.bitmap;
                //prevent caching if resolution changed during async loading
                int keyAfterPrepare = getPrepareKey(isAnimationRunning(),resScale.get());
                // If the key changed, the new bitmap is still installed below but is not stored.
                if (keyAfterPrepare == key) {
                    if(isUsingPreview() ) {
                        // Preview results are stored under the key times 997; e.g. key 42 is
                        // stored as "41874".
                        keyAfterPrepare *= 997;
                        mLastPrepareKey = keyAfterPrepare;
                    }
                    if(mPrepareCache!=null && bmp!=null){
                        mPrepareCache.putImage(""+keyAfterPrepare,null,null,bmp,isRenderBufferTransparent());
                    }
                }
            }else{
                // On a cache hit the cached bitmap is used and the subclass hook runs instead of
                // rendering.
                onDoPreparePinnedInCache();
            }
        }else {
            bitmapRes = createPinnedBitmap(resScale);
            if(bitmapRes.bitmap==null){
                throw new RuntimeException("not able to load to create pinned bitmap",bitmapRes.errorsIfAny);
            }
            bmp = bitmapRes.bitmap;
        }
        if(!isAnimationRunning() &&!hasSwapElement()) {
            resetAnimations();
        }
        // The new bitmap is assigned before the old one is destroyed, and the identity check keeps
        // a bitmap returned again from the cache alive.
        IBitmap pinnedBmpToDestroy = mPinnedBmp;
        mPinnedBmp = bmp;
        if(pinnedBmpToDestroy!=null && pinnedBmpToDestroy!=mPinnedBmp){
            pinnedBmpToDestroy.destroy();
        }

        // Errors are raised only after the bitmap is installed, so a partial result still shows; a
        // UsingPreviewException is not raised, other Throwables are wrapped.
        if(bitmapRes!=null && bitmapRes.errorsIfAny!=null && !(bitmapRes.errorsIfAny instanceof UsingPreviewException)){
            if(bitmapRes.errorsIfAny instanceof Exception){
                throw (Exception)bitmapRes.errorsIfAny;
            }
            throw new Exception(bitmapRes.errorsIfAny);
        }
    }

    protected void renderPinned(IBitmap bmp,float resScale)throws Exception{}

    @Override
    protected void doDestroy(){
        super.doDestroy();
        // The field is cleared at once, while the bitmap itself is destroyed later on the
        // executor.
        final IBitmap pinnedBmpToDestroy = mPinnedBmp;
        mPinnedBmp = null;
        // released on the destroy executor
        getDestroyExecutor().execute(()->{
            if(pinnedBmpToDestroy!=null){
                pinnedBmpToDestroy.destroy();
            }
        });
    }

    @Override
    protected boolean isHighResNeededSpecific(ResScaleHighRes res){
        // Truncates where createBitmap rounds; e.g. width 1000 at scale 2.5 gives 2500, which
        // needs high resolution whenever the pinned maximum is below 2500.
        int w = (int)(getWidth()*res.get());
        int h = (int)(getHeight()*res.get());
        MaxResPinned maxResPinned = getMaxResPinned();
        return Math.max(w,h)>maxResPinned.get();
    }

    /**
     * Pairs a rendered bitmap with an error; doPrepare requires a bitmap and raises a non-null
     * error after installing it.
     */
    public static class BitmapRes{
        public IBitmap bitmap;
        public Throwable errorsIfAny;
        public BitmapRes(IBitmap bmp, Throwable throwable){
            this.bitmap= bmp;
            this.errorsIfAny=throwable;
        }

        static BitmapRes alloc(IBitmap bmp, Throwable throwable){
            return new BitmapRes(bmp,throwable);
        }
    }

    /**
     * Marks an error that doPrepare accepts without raising it.
     */
    public static class UsingPreviewException extends Exception{

        public UsingPreviewException(Throwable cause) {
            super(cause);
        }

        public UsingPreviewException(){}
    }
}
