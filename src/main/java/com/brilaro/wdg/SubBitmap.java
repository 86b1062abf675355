package com.brilaro.wdg;

import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.lang.RefObject;

import std.Result;
import std.datasource.AccessId;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;

/**
 * A bitmap which is shown inside a form related to creation of a combined bitmap.
 */
public class SubBitmap {
    /**
     * All fields are final and set once in the constructor. mInfo describes the source image and
     * backs every size calculation below.
     */
    private final IGraphics        mGraphics;
    private final DTO              mOrigin;
    private final AccessId         mSource;
    private final SubBitmapIntrinsics mIntrinsics;
    private final ImageInfo mInfo;



    /**
     * Creates a new SubBitmap
     *
     * @param graphics     the target graphics context of the underlying system
     * @param source       the access id of the source for all decoder operations
     * @param origin       the origin dto within the source
     * @param matrixValues the 9 values of the user transformation matrix
     * @param width        the intrinsic width
     * @param height       the intrinsic height
     */
    public SubBitmap(final IGraphics graphics, final AccessId source, final DTO origin, float[] matrixValues, float width,
            float height) {
        // The intrinsics object copies matrixValues, so later changes to the caller's array have
        // no effect.
        this(graphics, source, origin, new SubBitmapIntrinsics(matrixValues, width, height));
    }

    public SubBitmap(final IGraphics graphics, final AccessId source, final DTO origin,
                     final SubBitmapIntrinsics intrinsics) {
        mGraphics = graphics;
        mOrigin = origin;
        mSource = source;
        mIntrinsics = intrinsics;

        // The info is decoded once, eagerly, and always through the SkiaGraphics instance rather
        // than mGraphics. The origin must carry a DTId whose value is an Id.
        Result<ImageInfo, DecErr> r = UtilBitmap.decodeInfo(SkiaGraphics.getInstance(), mSource, mOrigin.get(DTId.class).get());

        mInfo = r.get();
    }

    /**
     * Creates a bitmap which represents a clip from the original image data, rescaled by the given scale and
     * transformed by the intrinsics of this SubBitmap.
     * <p/>
     * If the given scaling is so small, that the image in not visible at all, an exception will be thrown.
     *
     * @param scale set the scaling of the image the user currently sees
     *
     * @return the clipped bitmap.
     * @throws DecodingException
     */
    public IBitmap createClip(final Scale scale) throws DecodingException {
        // Only the width ratio is taken, and it is used for both axes. Example: a rotated width of
        // 4000 scaled to 1000 gives 0.25.
        int scaledWidth = scale.apply(mInfo.getRotatedSize()).getWidth();
        int width = mInfo.getRotatedSize().getWidth();

        float scaling = (float) scaledWidth / width;

        return createClip(scaling);
    }

    /**
     * Same as {@link #createClip(Scale)} but taking the scale factor directly.
     *
     * @param scale
     *
     * @return
     */
    public IBitmap createClip(final float scale) throws DecodingException {

        // createClipInternal hands the decoded source bitmap out through b. It is only needed
        // while drawing, so it is destroyed here and the caller owns just the returned clip.
        RefObject<IBitmap> b = new RefObject<>();
        IBitmap result =  createClipInternal(scale, b, null, null);
        b.get().destroy();
        return result;
    }

    /**
     * @param originalClipSource a bitmap of the same size as the image, but under all perspective/shifting operations
     *                           applied. Notice: thy might be more pixel than the real image!
     * @param originalClip       a bitmap to reuse; if it does not match the required size, it is destroyed and a
     *                           <b>new</b> one is allocated.
     * @param intrinsics
     *
     * @return the reused bitmap instance or a <b>new</b> one. The caller should not create a doubly reference to the
     * given originalClip, only either the parameter of the return.
     */
    private static IBitmap createClipInternal2(final IBitmap originalClipSource,
            IBitmap originalClip,
            RefObject<IMatrix> inverseClipMatrix,
            final Dimension source,
            final SubBitmapIntrinsics intrinsics) {


        // This is the ratio between the source bitmap's pixels and the logical dimension. For
        // example, a 1000 px wide source for a 4000 unit dimension gives 0.25.
        float scale = originalClipSource.getWidth() / (float) source.getWidth(); // pixel per unit

        float svgScale = intrinsics.getMatrix(originalClipSource.getGraphics()).mapRadius(1f); // scales the source up
        // pixel  per unit
        float relativeWidthScale = intrinsics.getWidth() / (source.getWidth() * svgScale); // relativ to the
        // scaled clip, but reduced by svgScale
        float relativeHeightScale = intrinsics.getHeight() / (source.getHeight() * svgScale); // relativ to the
        // scaled clip, but reduced by svgScale

        Dimension clipDim = new Dimension(
                Math.max(1, (int) (relativeWidthScale * originalClipSource.getWidth())),
                Math.max(1, (int) (relativeHeightScale * originalClipSource.getHeight())));

        // A reused bitmap of another size is replaced. The caller must continue with the returned
        // instance only, since the old one may be destroyed.
        if (!clipDim.matches(originalClip)) {
            UtilBitmap.destroy(originalClip); // best effort
            originalClip = originalClipSource.getGraphics().createBitmap(clipDim.getWidth(), clipDim.getHeight());
        }

        IMatrix origMatrix = intrinsics.getMatrix(originalClipSource.getGraphics());
        IMatrix mat = originalClipSource.getGraphics().createMatrix();
        float[] mosa = new float[9];
        origMatrix.getValues(mosa);
        mat.setValues(mosa);
        // postScale followed by preScale with the reciprocal wraps the matrix in the scale on both
        // sides. The extra preScale then divides out svgScale on the source side.
        mat.postScale(scale, scale);
        mat.preScale(1f / scale, 1f / scale);
        mat.preScale(1f / svgScale, 1f / svgScale);

        // fix translational errors due to our scaling
        mat.getValues(mosa);
        // Indices 2 and 5 are the x and y translation of the row-major 3x3 values. They are
        // divided by svgScale so the offset shrinks like the rest; svgScale 2 turns an offset of
        // 100 into 50.
        mosa[2] = mosa[2] / svgScale; // scale offset x
        mosa[5] = mosa[5] / svgScale; // scale offset y
        mat.setValues(mosa);

        IPaint paint = originalClipSource.getGraphics().createPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        ICanvas canvas = originalClipSource.getGraphics().createCanvas(originalClip);
        canvas.drawBitmap(originalClipSource, mat, paint);
        canvas.destroy();
        paint.destroy();

        // The draw matrix is handed to the caller, who inverts it to map the clip back. It is not
        // destroyed here.
        inverseClipMatrix.set(mat);
        return originalClip;
    }


    /**
     * A high res clip for the actually displayed size. The scale is still altered, so that a good decoding quality can be
     * chosen
     *
     * @param userScale            the user zoom of the image
     * @param originalClipRefOut   receives the decoded source bitmap which was drawn into the clip.
     * @param scaleCompensationOut receives the scale used for decoding, or null.
     * @param matrixRefOut         receives the matrix used for drawing the clip, or null to discard it.
     *
     * @throws DecodingException
     */
    private IBitmap createClipInternal(final float userScale,
            RefObject<IBitmap> originalClipRefOut,
            RefObject<Scale> scaleCompensationOut,
            RefObject<IMatrix> matrixRefOut) throws DecodingException {
        ImageInfo info = mInfo;

        // The clip's size is the intrinsic size at userScale, truncated; for example, 300 x 200 at
        // 0.5 gives 150 x 100.
        IBitmap originalClip = mGraphics.createBitmap((int) (mIntrinsics.getWidth() * userScale), (int) (mIntrinsics.getHeight() * userScale));
        Dimension d = info.getRotatedSize();
        IMatrix origMatrix = mIntrinsics.getMatrix(mGraphics);
        // The 1.3 factor makes the decode target larger than the mapped size, so the later draw
        // scales down rather than up. Example: rotated width 2000, userScale 0.5 and a matrix
        // radius of 1 give w = 1300.
        float svgScaleComp = 1.3f;
        float svgScale = origMatrix.mapRadius(1f) * svgScaleComp; // scale up, pixel per unit
        int w = (int) (d.getWidth() * userScale * svgScale);
        int h = (int) (d.getHeight() * userScale * svgScale);

        Scale scale = Scale.scaleToFitInside(new Dimension(w, h));
        // A zero width or height means nothing would be visible. This is the exception createClip
        // documents for scales that are too small.
        if (w == 0 || h == 0) {
            originalClip.destroy();
            throw new DecodingException("The scaling is invalid");
        }

        if (scaleCompensationOut != null) {
            scaleCompensationOut.set(scale);
        }

        // now, decode at target or larger to prevent any upsampling, but try to hold as much data as possible
        Result<IBitmap, DecErr> bitmap = UtilBitmap.decodeBitmap(mGraphics, mSource, mOrigin.get(DTId.class).get(), scale);

        if (bitmap.hasErr()) {
            originalClip.destroy();
            throw new DecodingException(bitmap.getErr().asException());
        }

        IBitmap originalRaw = bitmap.get();
        IMatrix mat = mGraphics.createMatrix();
        // clearly we must translate/scale the matrix to this new smaller coordinate system
        float[] mosa = new float[9];
        origMatrix.getValues(mosa);
        mat.setValues(mosa);
        // This maps decoded pixels back to userScale, since the decoder may return any width.
        // Example: rotated width 2000, decoded at 1300 px with userScale 0.5, gives about 0.77.
        float scalePortion = (float) mInfo.getRotatedSize().getWidth() / originalRaw.getWidth() * userScale;

        float origxOff = mosa[2] * userScale;
        float origyOff = mosa[5] * userScale;
        // The translation is removed before scaling and re-added afterwards at userScale. The
        // offset is therefore scaled by userScale, while the image content is scaled by
        // scalePortion.
        mat.postTranslate(-mosa[2], -mosa[5]);
        mat.postScale(scalePortion, scalePortion);
        mat.postTranslate(origxOff, origyOff);

        IPaint paint = mGraphics.createPaint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        ICanvas canvas = mGraphics.createCanvas(originalClip);
        canvas.drawBitmap(originalRaw, mat, paint);
        canvas.destroy();
        paint.destroy();

        // Ownership of the raw decoded bitmap passes to the caller, who must destroy or reuse it.
        originalClipRefOut.set(originalRaw);

        // The matrix is either handed out or destroyed, never both.
        if (matrixRefOut != null) {
            matrixRefOut.set(mat);
        } else {
            mat.destroy();
        }

        return originalClip;
    }


    /**
     * Decodes the original image at the given scale.
     *
     * @param userScale defines the user zoom of the image
     */
    public IBitmap create(Scale userScale) {
        // Decodes the whole image at userScale; the intrinsics are not applied.
        Result<IBitmap, DecErr> off = UtilBitmap.decodeBitmap(mGraphics, mSource, mOrigin.get(DTId.class).get(), userScale);

        return off.get();
    }

    /**
     * Creates a bitmap as if the bitmap in scaled by Scale and the users transformation is applied. The resulting
     * bitmap is unclipped, but free of any unnecessary blur or upscaling.
     * <p/>
     * The given bitmap callback just provides a not canvas owned, intermediately bitmap instance, which could be
     * recycled by the callback (e.g. for recycled Bitmaps pooling).
     *
     * @param clipCallback
     */
    public IBitmap merge(Scale userScale, BufferCallback targetCallback, BufferCallback clipCallback) {
        ImageInfo info = mInfo;
        int scaledWidth = userScale.apply(info.getRotatedSize()).getWidth();
        int width = info.getRotatedSize().getWidth();
        float scaling = (float) scaledWidth / width;

        return merge(scaling, targetCallback, clipCallback);
    }

    public IBitmap merge(float userScale, BufferCallback targetCallback, BufferCallback clipCallback) {

        RefObject<IBitmap> bufferRef = new RefObject<>();
        RefObject<IMatrix> matrixRef = new RefObject<>();
        RefObject<Scale> scaleRef = new RefObject<>();
        // The decoded source becomes the target buffer. Its pixels are overwritten below with the
        // clip, drawn back through the inverted matrix.
        IBitmap clip = createClipInternal(userScale, bufferRef, scaleRef, matrixRef);

        ImageInfo info = mInfo;

        Dimension targetDimension;
        targetDimension = scaleRef.get().apply(info.getRotatedSize());
        // Only the width is compared. A mismatch replaces the buffer with a resized copy of the
        // required size and destroys the old one.
        if (targetDimension.getWidth() != bufferRef.get().getWidth()) {
            // match dimensions to the scaleRef, because the underlying bitmap is not the required size
            IBitmap b = UtilBitmap
                    .createBitmap(bufferRef.get(), targetDimension.getWidth(), targetDimension.getHeight(), true);
            bufferRef.get().destroy();
            bufferRef.set(b);
        }

        // Both callbacks get their bitmaps before drawing starts. The clip is destroyed before
        // this method returns, so clipCallback must not keep it.
        targetCallback.onBufferAvailable(bufferRef.get());
        clipCallback.onBufferAvailable(clip);

        ICanvas c = mGraphics.createCanvas(bufferRef.get());
        IPaint p = mGraphics.createPaint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        IMatrix mat = mGraphics.createMatrix();
        // The inverse maps the clip back into the buffer's coordinates, undoing the transform used
        // when the clip was drawn.
        matrixRef.get().invert(mat);

        c.drawBitmap(clip, mat, p);

        c.destroy();
        p.destroy();
        clip.destroy(); // our intermediate bitmap is now unused

        return bufferRef.get();
    }

    public IBitmap merge(IBitmap sourceBitmap, IBitmap destinationBmp, SubBitmap.BufferCallback sourceCallback,
            SubBitmap.BufferCallback destBitmapCallback) {
        return SubBitmap.merge(mInfo.getRotatedSize(), mIntrinsics, sourceBitmap, destinationBmp, sourceCallback, destBitmapCallback);
    }

    /**
     * Convenience method to create a merged bitmap from an arbitrary image and source matrix.
     *
     * @param destinationBmp the destination bitmap
     * @param sourceCallback
     * @param destBitmapCallback
     */
    public static IBitmap merge(Dimension dimension, SubBitmapIntrinsics intrinsics, IBitmap sourceBitmap, IBitmap
            destinationBmp,
            SubBitmap.BufferCallback sourceCallback,
            SubBitmap.BufferCallback destBitmapCallback) {

        RefObject<IMatrix> matrixRef = new RefObject<>();
        // destinationBmp may be replaced by a newly allocated bitmap, so only the returned clip is
        // valid afterwards.
        IBitmap clip = createClipInternal2(sourceBitmap, destinationBmp, matrixRef, dimension, intrinsics);
        sourceCallback.onBufferAvailable(sourceBitmap);
        destBitmapCallback.onBufferAvailable(clip);

        // The clip is drawn back into sourceBitmap itself, so the source is modified in place. The
        // clip is returned, not destroyed.
        ICanvas c = sourceBitmap.getGraphics().createCanvas(sourceBitmap);
        IPaint p = sourceBitmap.getGraphics().createPaint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        IMatrix mat = sourceBitmap.getGraphics().createMatrix();
        matrixRef.get().invert(mat);

        c.drawBitmap(clip, mat, p);

        c.destroy();
        p.destroy();

        return clip;
    }


    /**
     * Called by the merge methods before any drawing, with the bitmaps that are about to be drawn
     * into or read.
     */
    public static interface BufferCallback {
        void onBufferAvailable(IBitmap bitmap);
    }
}
