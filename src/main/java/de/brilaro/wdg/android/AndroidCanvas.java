/*
 * Adapts an Android Canvas to the ICanvas interface by forwarding each call to the wrapped canvas.
 * Drawing calls run between prologue and epilogue. These lock the target buffer bitmap, which only
 * the bitmap constructor sets, and any source bitmap, then check that nothing is destroyed.
 * Epilogue, called from finally, unlocks them again. A per-thread stack pairs each epilogue with
 * its own prologue, even when calls nest. Most non-drawing calls, such as clipping, transforms and
 * saves, call checkState only and take no lock. Interface methods turn wdg rectangles, paints,
 * paths and matrices into Android objects, reusing scratch rectangles, before calling the
 * Android-typed overloads.
 */
package de.brilaro.wdg.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.IPaint;
import com.brilaro.wdg.IPath;
import com.brilaro.wdg.IRegion;
import com.brilaro.wdg.IXfermode;

public class AndroidCanvas implements ICanvas {
    /**
     * Wrapped Android canvas; the forwarding methods reach it through getDelegate, and destroy
     * does not clear it.
     */
    private Canvas mCanvas;
    /**
     * Set by destroy and never reset; once true, checkState throws IllegalStateException.
     */
    private boolean mDestroyed = false;
    /**
     * Bitmap this canvas draws into. Only the AndroidBitmap constructor sets it; it is null for
     * the other constructors and after destroy, and then prologue locks nothing.
     */
    private AndroidBitmap mBuffer;

    /**
     * Scratch rectangles that the interface methods reuse to convert wdg rectangles without
     * allocating per call. mTmpA holds float bounds, and mTmpB and mTmpC hold integer bounds.
     */
    private RectF mTmpA = new RectF();
    private Rect mTmpB = new Rect();
    private Rect mTmpC = new Rect();

    /**
     * Per thread, the buffers locked by prologue calls whose epilogue has not run yet, innermost
     * last. A null entry means that call locked no buffer.
     */
    private final ThreadLocal<ArrayList<IBitmap>> mLockedBuffers = new ThreadLocal<ArrayList<IBitmap>>(){
        @Override
        protected ArrayList<IBitmap> initialValue(){
            return new ArrayList<IBitmap>();
        }
    };

    /**
     * Removes and returns the entry pushed by this thread's most recent prologue. Without a
     * matching prologue the list is empty, and remove(-1) throws IndexOutOfBoundsException.
     */
    private IBitmap popLockedBuffer(){
        ArrayList<IBitmap> locked = mLockedBuffers.get();
        return locked.remove(locked.size() - 1);
    }

    /**
     * Wraps an existing canvas with no buffer, so draws lock no target bitmap.
     */
    public AndroidCanvas(Canvas delegate){
        mCanvas = delegate;
    }

    /**
     * Starts from a fresh Android canvas with no bitmap attached; like the delegate constructor,
     * it sets no buffer.
     */
    public AndroidCanvas(){
        this(new Canvas());
    }

    /**
     * Draws into the given bitmap's Android delegate and keeps the wrapper as mBuffer, so every
     * prologue locks it.
     */
    public AndroidCanvas(AndroidBitmap bitmap){
        this(new Canvas(bitmap.getDelegate()));
        mBuffer = bitmap;
    }





    /**
     * Runs before each Android-typed draw. The null entry is pushed before lockBitmap, so if
     * locking throws, the epilogue in finally pops null and unlocks nothing. The entry becomes the
     * buffer only after the lock succeeds.
     */
    void prologue(){
        // local copy, destroy() may clear the field concurrently
        IBitmap buffer = mBuffer;
        ArrayList<IBitmap> locked = mLockedBuffers.get();
        locked.add(null);
        if(buffer != null){
            buffer.lockBitmap();
            locked.set(locked.size() - 1, buffer);

            // The destroy check comes after locking. If it throws, the buffer is already on the
            // stack, so epilogue still unlocks it.
            buffer.checkDestroyed();
        }

        // A destroyed canvas throws here, after the lock; the caller's finally still runs epilogue
        // and releases the lock.
        checkState();
    }

    /**
     * Like prologue(), but also locks and checks a source bitmap. The buffer is pushed and locked
     * before the null check. A null bitmap therefore throws with the entry in place, and
     * epilogue(null) pops and unlocks only the buffer.
     */
    void prologue(IBitmap bitmap){
        IBitmap buffer = mBuffer;
        ArrayList<IBitmap> locked = mLockedBuffers.get();
        locked.add(null);
        if(buffer != null){
            buffer.lockBitmap();
            locked.set(locked.size() - 1, buffer);
        }
        if(bitmap == null){
            throw new IllegalArgumentException("null bitmap");
        }
        // The source is locked after the buffer, and epilogue(bitmap) unlocks them in the same
        // order: buffer first, then source.
        bitmap.lockBitmap();

        // Both destroy checks run only after both locks are taken.
        if(buffer != null) {
            buffer.checkDestroyed();
        }
        bitmap.checkDestroyed();


        checkState();
    }



    /**
     * Must pair with prologue(). It unlocks the buffer that the matching prologue() locked.
     */
    void epilogue(){
        // Pops this call's own entry; null means there was no buffer, or its lock never succeeded,
        // so nothing is unlocked.
        IBitmap buffer = popLockedBuffer();
        if(buffer != null){
            buffer.unlockBitmap();
        }
    }

    /**
     * Pairs with prologue(IBitmap). It pops and unlocks the buffer entry, then unlocks the source
     * bitmap unless it is null.
     */
    void epilogue(IBitmap bitmap){
        IBitmap buffer = popLockedBuffer();
        if(buffer != null){
            buffer.unlockBitmap();
        }

        if(bitmap != null){
            bitmap.unlockBitmap();
        }
    }

    /**
     * Guard used by prologue and by most non-drawing calls; it throws once destroy has run.
     */
    private void checkState() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    /**
     * Returns the wrapped canvas that all Android-typed overloads forward to.
     */
    public Canvas getDelegate(){
        return mCanvas;
    }

    //<editor-fold desc="bridging methods">
    public boolean clipRect(Rect rect){
        return getDelegate().clipRect(rect);
    }

    public void concat(Matrix matrix){
        getDelegate().concat(matrix);
    }

    public boolean clipPath(Path path){
        return getDelegate().clipPath(path);
    }

    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint){
        // prologue sits inside the try, so even when it throws after pushing its entry, the
        // finally epilogue pops that entry. Every draw method below repeats this pattern to keep
        // the per-thread stack balanced.
        try {
            prologue();
            getDelegate().drawTextOnPath(text, path, hOffset, vOffset, paint);
        }finally {
            epilogue();
        }
    }

    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags){
        // Non-drawing calls like this one check only the destroyed flag and take no bitmap lock.
        checkState();
        return getDelegate().saveLayerAlpha(bounds, alpha, saveFlags);
    }

    public void drawColor(int color, PorterDuff.Mode mode){
        try {
            prologue();
            getDelegate().drawColor(color, mode);
        }finally {
            epilogue();
        }
    }

    public void drawText(String text, float x, float y, Paint paint){

        try {
            prologue();
                getDelegate().drawText(text, x, y, paint);
        }finally {
            epilogue();
        }


    }

    public void setDrawFilter(DrawFilter filter){
        checkState();
        getDelegate().setDrawFilter(filter);
    }

    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint){
        try {
            prologue();
            getDelegate().drawBitmap(bitmap, matrix, paint);
        }finally {
            epilogue();
        }
    }

    public void drawOval(RectF oval, Paint paint){
        try {
            prologue();
            getDelegate().drawOval(oval, paint);
        }finally {
            epilogue();
        }
    }

    public void restoreToCount(int saveCount){
        getDelegate().restoreToCount(saveCount);
    }

    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint){
        try {
            prologue();
            getDelegate().drawText(text, start, end, x, y, paint);
        }finally {
            epilogue();
        }
    }

    public boolean clipRegion(Region region){
        checkState();
        return getDelegate().clipRegion(region);
    }

    public int saveLayer(RectF bounds, Paint paint, int saveFlags){
        checkState();
        return getDelegate().saveLayer(bounds, paint, saveFlags);
    }

    public int getSaveCount(){
        checkState();
        return getDelegate().getSaveCount();
    }

    public boolean clipPath(Path path, Region.Op op){
        checkState();
        return getDelegate().clipPath(path, op);
    }

    public void drawPaint(Paint paint){
        try {
            prologue();
            getDelegate().drawPaint(paint);
        }finally {
            epilogue();
        }
    }

    public boolean clipRect(int left, int top, int right, int bottom){
        checkState();
        return getDelegate().clipRect(left, top ,right, bottom);
    }

    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint){
        try {
            prologue();
            getDelegate().drawBitmap(bitmap, left, top, paint);
        }finally {
            epilogue();
        }
    }

    public int getWidth(){
        checkState();
        return getDelegate().getWidth();
    }

    public Rect getClipBounds(){
        checkState();
        return getDelegate().getClipBounds();
    }

    public void drawARGB(int a, int r, int g, int b){
        try {
            prologue();
            getDelegate().drawARGB(a, r, g, b);
        }finally {
            epilogue();
        }
    }

    public int getDensity(){
        checkState();
        return getDelegate().getDensity();
    }

    public boolean quickReject(RectF rect, Canvas.EdgeType edge){
        checkState();
        return getDelegate().quickReject(rect, edge);
    }

    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint){
        try {
            prologue();
            getDelegate().drawRoundRect(rect, rx, ry, paint);
        }finally {
            epilogue();
        }
    }

    public boolean clipRect(Rect rect, Region.Op op){
        checkState();
        return getDelegate().clipRect(rect, op);
    }

    public void drawPath(Path path, Paint paint){
        try {
            prologue();
            getDelegate().drawPath(path, paint);
        }finally {
            epilogue();
        }
    }

    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint){
        try {
            prologue();
            getDelegate().drawArc(oval, startAngle, sweepAngle, useCenter, paint);
        }finally {
            epilogue();
        }
    }

    public void drawPicture(Picture picture, Rect dst){
        try {
            prologue();
            getDelegate().drawPicture(picture, dst);
        }finally {
            epilogue();
        }
    }

    public void setDensity(int density){
        checkState();
        getDelegate().setDensity(density);
    }

    public void drawPoint(float x, float y, Paint paint){
        try {
            prologue();
            getDelegate().drawPoint(x, y, paint);
        }finally {
            epilogue();
        }
    }

    public void drawCircle(float cx, float cy, float radius, Paint paint){
        try {
            prologue();
            getDelegate().drawCircle(cx, cy, radius, paint);
        }finally {
            epilogue();
        }
    }

    public boolean quickReject(Path path, Canvas.EdgeType edge){
        checkState();
        return getDelegate().quickReject(path, edge);
    }

    public boolean quickReject(float left, float top, float right, float bottom, Canvas.EdgeType edge){
        checkState();
        return getDelegate().quickReject(left, top, right, bottom, edge);
    }

    public void drawLines(float[] pts, Paint paint){
        try {
            prologue();
            getDelegate().drawLines(pts, paint);
        }finally {
            epilogue();
        }
    }

    public void drawVertices(Canvas.VertexMode mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, Paint paint){
        try {
            prologue();
            getDelegate().drawVertices(mode, vertexCount, verts, vertOffset, texs, texOffset, colors, colorOffset, indices, indexOffset, indexCount, paint);
        }finally {
            epilogue();
        }
    }

    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint){
        try {
            prologue();
            getDelegate().drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
        }finally {
            epilogue();
        }
    }

    public void setMatrix(Matrix matrix){
        checkState();
        getDelegate().setMatrix(matrix);
    }

    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags){
        checkState();
        return getDelegate().saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
    }

    public boolean isOpaque(){
        checkState();
        return getDelegate().isOpaque();
    }

    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint){
        try {
            prologue();
            getDelegate().drawLine(startX, startY, stopX, stopY, paint);
        }finally {
            epilogue();
        }
    }

    public void drawText(String text, int start, int end, float x, float y, Paint paint){
        try {
            prologue();
            getDelegate().drawText(text, start, end, x, y, paint);
        }finally {
            epilogue();
        }
    }

    public void drawPoints(float[] pts, Paint paint){
        try {
            prologue();
            getDelegate().drawPoints(pts, paint);
        }finally {
            epilogue();
        }
    }

    public int save(int saveFlags){
        checkState();
        return getDelegate().save(saveFlags);
    }

    public int getHeight(){
        checkState();
        return getDelegate().getHeight();
    }

    @Override
    public void clipRect(float left, float top, float right, float bottom){
        checkState();
        getDelegate().clipRect(left, top, right, bottom);
    }

    public void drawRect(Rect rect, Paint paint){
        try {
            prologue();
            getDelegate().drawRect(rect, paint);
        }finally {
            epilogue();
        }
    }

    public void drawRect(RectF rect, Paint paint){
        try {
            prologue();
            getDelegate().drawRect(rect, paint);
        }finally {
            epilogue();
        }
    }

    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint){
        try {
            prologue();
            getDelegate().drawBitmap(bitmap, src, dst, paint);
        }finally {
            epilogue();
        }
    }

    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint){
        try {
            prologue();
            getDelegate().drawBitmap(bitmap, src, dst, paint);
        }finally {
            epilogue();
        }
    }

    public boolean clipRect(RectF rect, Region.Op op){
        checkState();
        return getDelegate().clipRect(rect, op);
    }

    public void drawLines(float[] pts, int offset, int count, Paint paint){
        try {
            prologue();
            getDelegate().drawLines(pts, offset, count, paint);
        }finally {
            epilogue();
        }
    }

    public void drawPicture(Picture picture, RectF dst){
        try {
            prologue();
            getDelegate().drawPicture(picture, dst);
        }finally {
            epilogue();
        }
    }

    public void drawPicture(Picture picture){
        try {
            prologue();
            getDelegate().drawPicture(picture);
        }finally {
            epilogue();
        }
    }

    public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, Paint paint){
        try {
            prologue();
            getDelegate().drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
        }finally {
            epilogue();
        }
    }

    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint){
        try {
            prologue();
            getDelegate().drawTextOnPath(text, index, count, path, hOffset, vOffset, paint);
        }finally {
            epilogue();
        }
    }

    public void drawText(char[] text, int index, int count, float x, float y, Paint paint){
        try {
            prologue();
            getDelegate().drawText(text, index, count, x, y, paint);
        }finally {
            epilogue();
        }
    }

    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op){
        checkState();
        return getDelegate().clipRect(left, top, right, bottom, op);
    }

    public void skew(float sx, float sy){
        checkState();
        getDelegate().skew(sx, sy);
    }

    public boolean clipRect(RectF rect){
        checkState();
        return getDelegate().clipRect(rect);
    }

    public boolean clipRegion(Region region, Region.Op op){
        checkState();
        return getDelegate().clipRegion(region, op);
    }

    public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint){
        try {
            prologue();
            getDelegate().drawBitmapMesh(bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint);
        }finally {
            epilogue();
        }
    }

    public boolean getClipBounds(Rect bounds){
        return getDelegate().getClipBounds(bounds);
    }

    public void drawRGB(int r, int g, int b){
        try {
            prologue();
            getDelegate().drawRGB(r, g, b);
        }finally {
            epilogue();
        }
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint){
        try {
            prologue();
            getDelegate().drawRect(left, top, right, bottom, paint);
        }finally {
            epilogue();
        }
    }

    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags){
        checkState();
        return getDelegate().saveLayer(left, top, right, bottom, paint, saveFlags);
    }

    public DrawFilter getDrawFilter(){
        checkState();
        return getDelegate().getDrawFilter();
    }

    public void drawPoints(float[] pts, int offset, int count, Paint paint){
        try {
            prologue();
            getDelegate().drawPoints(pts, offset, count, paint);
        }finally {
            epilogue();
        }
    }
    //</editor-fold>

    //<editor-fold desc="generic methods">
    @Override
    public void drawColor(int color, IXfermode.Mode xfermode){
        try {
            prologue();
            // Maps the generic transfer mode to a PorterDuff mode through AndroidXfermode before
            // forwarding.
            getDelegate().drawColor(color, AndroidXfermode.getPorterDuffMode(xfermode));
        }finally {
            epilogue();
        }
    }

    @Override
    public void restore(){
        checkState();
        getDelegate().restore();
    }

    @Override
    public int save(){
        checkState();
        return getDelegate().save();
    }

    @Override
    public void rotate(float degrees){
        checkState();
        getDelegate().rotate(degrees);
    }

    @Override
    public void rotate(float degrees, float px, float py){
        checkState();
        getDelegate().rotate(degrees, px, py);
    }

    @Override
    public void scale(float sx, float sy, float px, float py){
        checkState();
        getDelegate().scale(sx, sy, px, py);
    }

    @Override
    public void scale(float sx, float sy){
        checkState();
        getDelegate().scale(sx, sy);
    }

    @Override
    public void translate(float dx, float dy){
        checkState();
        getDelegate().translate(dx, dy);
    }

    @Override
    public void drawColor(int color){
        try {
            prologue();
            getDelegate().drawColor(color);
        }finally {
            epilogue();
        }
    }
    //</editor-fold>

    //<editor-fold desc="interface implementation">
    @Override
    public void drawText(String text, float x, float y, IPaint paint){

        // A null paint passes through as null; any other IPaint must be an AndroidPaint or the
        // cast throws. The String drawText overload called here does the locking.
        drawText(text, x, y, paint == null ? null : ((AndroidPaint)paint).getDelegate());

    }

    @Override
    public void concat(IMatrix matrix){
        // matrix must be an AndroidMatrix, since it is cast to read its delegate.
        concat(((AndroidMatrix)matrix).getDelegate());
    }

    @Override
    public void drawBitmap(IBitmap bitmap, com.brilaro.wdg.Rect src, com.brilaro.wdg.RectF dst, IPaint paint){


        try {
            // prologue(bitmap) locks the buffer and the source. The Android-typed drawBitmap
            // called below runs prologue() again and pushes a second entry for the buffer. Each
            // epilogue pops only its own entry, so the stack depth returns to where it started.
            prologue(bitmap);

            // src goes into mTmpC and dst into mTmpA, so the two conversions use separate scratch
            // objects.
            mTmpC.set(src.left, src.top, src.right, src.bottom);
            mTmpA.set(dst.left, dst.top,dst.right, dst.bottom);

            drawBitmap(((AndroidBitmap) bitmap).getDelegate(), mTmpC, mTmpA, paint == null  ? null : ((AndroidPaint) paint).getDelegate());
        }finally {
            epilogue(bitmap);
        }


    }

    @Override
    public void drawBitmap(IBitmap bitmap, com.brilaro.wdg.Rect src, com.brilaro.wdg.Rect dst, IPaint paint){
        try {
            prologue(bitmap);
            // Two integer rectangles need two integer scratch objects, so src goes into mTmpB and
            // dst into mTmpC and neither overwrites the other.
            mTmpB.set(src.left, src.top, src.right, src.bottom);
            mTmpC.set(dst.left, dst.top, dst.right, dst.bottom);

            drawBitmap(((AndroidBitmap) bitmap).getDelegate(), mTmpB, mTmpC, paint == null ? null : ((AndroidPaint) paint).getDelegate());
        }finally {
            epilogue(bitmap);
        }
    }

    @Override
    public void drawBitmap(IBitmap bitmap, IMatrix matrix, IPaint paint){

        try {
            prologue(bitmap);
            // bitmap and matrix must be the Android implementations; only paint may be null.
            drawBitmap(((AndroidBitmap)bitmap).getDelegate(), ((AndroidMatrix)matrix).getDelegate(), paint == null ? null : ((AndroidPaint)paint).getDelegate());
        }finally {
            epilogue(bitmap);
        }
    }

    @Override
    public void drawBitmap(IBitmap bitmap, float left, float top, IPaint paint){
        try {
            prologue(bitmap);
            drawBitmap(((AndroidBitmap)bitmap).getDelegate(), left, top, paint == null ? null : ((AndroidPaint)paint).getDelegate());
        }finally {
            epilogue(bitmap);
        }
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, IPaint paint){
        // paint must be non-null because its delegate is read directly; the Android-typed drawLine
        // does the locking.
        drawLine(startX, startY, stopX, stopY, ((AndroidPaint)paint).getDelegate());
    }

    @Override
    public void drawRect(com.brilaro.wdg.RectF rect, IPaint paint){
        mTmpA.set(rect.left, rect.top, rect.right, rect.bottom);
        // The Android drawRect runs its own prologue and epilogue, so this conversion happens
        // before the destroyed check.
        drawRect(mTmpA, ((AndroidPaint)paint).getDelegate());
    }

    @Override
    public void drawRect(com.brilaro.wdg.Rect rect, IPaint paint){
        mTmpC.set(rect.left, rect.top, rect.right, rect.bottom);
        // Same as the RectF version, using the integer scratch rectangle mTmpC.
        drawRect(mTmpC, ((AndroidPaint)paint).getDelegate());
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, IPaint paint){
        // Allocates a wdg RectF for each call and hands it to the RectF overload, which copies it
        // into mTmpA.
        drawRoundRect(new com.brilaro.wdg.RectF(left, top, right, bottom), rx, ry, paint);
    }

    @Override
    public void drawRoundRect(com.brilaro.wdg.RectF rect, float rx, float ry, IPaint paint){
        try {
            prologue();
            // The conversion runs inside the try and drawing goes straight to the delegate, so
            // only one stack entry is pushed, unlike the methods that call Android-typed
            // overloads.
            mTmpA.set(rect.left, rect.top, rect.right, rect.bottom);
            getDelegate().drawRoundRect(mTmpA, rx, ry, ((AndroidPaint) paint).getDelegate());
        }finally {
            epilogue();
        }
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, IPaint paint){
        drawRect(left, top, right, bottom, ((AndroidPaint)paint).getDelegate());
    }

    @Override
    public void clipRect(com.brilaro.wdg.RectF rect){
        mTmpA.set(rect.left, rect.top, rect.right, rect.bottom);
        // Uses the RectF clipRect overload, which checks the destroyed flag; its boolean result is
        // dropped.
        clipRect(mTmpA);
    }

    @Override
    public void drawArc(com.brilaro.wdg.RectF rect, float startAngle, float sweepAngle, boolean useCenter, IPaint paint){
        try {
            prologue();
            mTmpA.set(rect.left, rect.top, rect.right, rect.bottom);
            getDelegate().drawArc(mTmpA, startAngle, sweepAngle, useCenter, ((AndroidPaint) paint).getDelegate());
        }finally {
            epilogue();
        }
    }

    @Override
    public void drawPath(IPath path, IPaint paint){
        try {
            prologue();
            // Both casts run after prologue, so a wrong type throws while the finally epilogue
            // still releases the lock.
            AndroidPath androidPath = (AndroidPath) path;
            AndroidPaint androidPaint = (AndroidPaint) paint;
            getDelegate().drawPath(androidPath.getDelegate(), androidPaint.getDelegate());
        }finally {
            epilogue();
        }
    }

    @Override
    public IGraphics getGraphics(){
        // Every canvas reports the shared AndroidGraphics instance.
        return AndroidGraphics.getInstance();
    }

    @Override
    public void destroy(){
        // After this, checkState-guarded calls and every prologue throw IllegalStateException.
        mDestroyed = true;

        //break reference to our buffer
        mBuffer = null;
    }

    @Override
    public boolean isDestroyed(){
        return mDestroyed;
    }


    //</editor-fold>
    @Override
    public void clipRect(float left, float top, float right, float bottom, IRegion.Op op) {
        checkState();
        // Maps the generic region op to an Android Region.Op through AndroidRegion.
        Region.Op regionOp = AndroidRegion.getRegionOp(op);
        getDelegate().clipRect(left, top, right, bottom, regionOp);
    }

    @Override
    public IMatrix getMatrix() {
        checkState();
        // Builds a new IMatrix from the nine values of the delegate's current 3x3 matrix, in
        // row-major order as Android's getValues returns them.
        IMatrix res = getGraphics().createMatrix();
        float[] matrix = new float[9];

        getDelegate().getMatrix().getValues(matrix);
        res.setValues(matrix);
        return res;
    }

    @Override
    public void setMatrix(IMatrix matrix) {
        checkState();
        // Goes through the nine values rather than a cast, so any IMatrix implementation works
        // here, not only AndroidMatrix.
        float values[] = new float[9];
        matrix.getValues(values);
        Matrix nw = new Matrix();
        nw.setValues(values);
        getDelegate().setMatrix(nw);
    }

}
