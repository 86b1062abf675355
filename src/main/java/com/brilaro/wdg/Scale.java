package com.brilaro.wdg;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.math.UtilMath;
import de.brilaro.core.math.Vec2f;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 *         Scale creates virtual scaled coordinates. Note, that all scale operators are immutable.
 */
public class Scale implements Serializable, Hashable
{
    private static final long serialVersionUID = 690618988181054540L;
    /**
     * Shared by none(). It has zero size and no enlargement, and apply() returns the original
     * size.
     */
    private static final Scale NONE = new Scale(ScaleOperation.SCALE_NONE, 0, 0, false);


    private final ScaleOperation scaleOperation;
    private final boolean enlargementAllowed;
    private final double x;
    private final double y;

    /**
     * For composite operations
     */
    private final Scale first;
    private final Scale second;

    /**
     * Returns a composite of first and second. First gets applied first, then second will be applied with the result
     * of first.
     *
     * @param a applied first
     * @param b applied secondly
     * @return composite operation
     */
    public static Scale concat(Scale a, Scale b)
    {
        // The composite always allows enlargement, so only the flags of a and b limit growth, each
        // checked against the size it receives.
        return new Scale(ScaleOperation.SCALE_CONCAT, a, b, true);
    }


    /**
     * for std operations
     */
    public Scale(ScaleOperation scaleOperation, double x, double y, boolean enlargementAllowed)
    {
        this.scaleOperation = scaleOperation;
        this.enlargementAllowed = enlargementAllowed;
        this.x = x;
        this.y = y;
        this.first = null;
        this.second = null;
    }

    /**
     * For composite operations
     */
    private Scale(ScaleOperation scaleOperation, Scale first, Scale second, boolean enlargementAllowed)
    {
        this.scaleOperation = scaleOperation;
        this.enlargementAllowed = enlargementAllowed;
        // A composite has no size of its own. -1 marks x and y as unused and shows up in toJson
        // and toString.
        this.x = -1;
        this.y = -1;
        this.first = first;
        this.second = second;
    }

    /**
     * Scales to fit outside the given dimension, so that the image can be cropped in the center.
     *
     * @return new instance of Scale
     */
    public static Scale scaleToCropInCenter(Dimension targetDim)
    {
        return scaleToCropInCenter(targetDim.getWidth(), targetDim.getHeight());
    }

    /**
     * Scales to fit outside the given size, so that the image can be cropped in the center.
     *
     * @return new instance of Scale
     */
    public static Scale scaleToCropInCenter(int x, int y)
    {
        return new Scale(ScaleOperation.SCALE_FIT_OUTSIDE, x, y, true);
    }

    /**
     * An alias for scaleToCropInCenter, following fitInside, which is meant to be more intuitive
     *
     * @param x x size
     * @param y y size
     * @return a Scale
     */
    public static Scale scaleToFitOutside(int x, int y)
    {
        return scaleToCropInCenter(x, y);
    }

    /**
     * fit inside the two sides, enlargement is allowed.
     *
     * @return new instance of Scale
     */
    public static Scale scaleToFitInside(Dimension targetDim)
    {
        return scaleToFitInside(targetDim.getWidth(), targetDim.getHeight());
    }

    /**
     * fit inside the two sides, enlargement is allowed.
     *
     * @return the scaler
     */
    public static Scale scaleToFitInside(int x, int y)
    {
        return scaleToFitInside(x, y, true);
    }

    /**
     * fit inside the two sides, enlargementAllowed decides whether the image may be enlarged.
     *
     * @return the scaler
     */
    public static Scale scaleToFitInside(int x, int y, boolean enlargementAllowed)
    {
        return new Scale(ScaleOperation.SCALE_FIT_INSIDE, x, y, enlargementAllowed);
    }

    /**
     * @param x the maximum length of either side
     * @return the Scale
     */
    public static Scale maxQuadratic(int x)
    {
        return new Scale(ScaleOperation.SCALE_MAXQUADRATIC, x, x, true);
    }

    /**
     * @param shortestEdge the length of the shortest edge
     * @return the Scale
     */
    public static Scale scaleShortestEdgeTo(double shortestEdge)
    {
        return new Scale(ScaleOperation.SCALE_SHORT_EDGE, shortestEdge, shortestEdge, true);
    }

    /**
     * @param longestEdge the length of the longest edge
     * @return the Scale
     */
    public static Scale scaleLongestEdgeTo(double longestEdge)
    {
        return new Scale(ScaleOperation.SCALE_LONG_EDGE, longestEdge, longestEdge, true);
    }


    /**
     * @param height the desired target height
     * @return a new scale instance
     */
    public static Scale scaleToMatchHeight(double height)
    {
        return new Scale(ScaleOperation.SCALE_MATCH_HEIGHT, height, height, true);

    }

    /**
     * @param width the desired target width
     * @return a new scale instance
     */
    public static Scale scaleToMatchWidth(double width)
    {
        return new Scale(ScaleOperation.SCALE_MATCH_WIDTH, width, width, true);
    }


    /**
     * Multiplies the width by x and the height by y.
     *
     * @param x the horizontal factor
     * @param y the vertical factor
     * @return a new scale instance
     */
    public static Scale scaleManually(double x, double y)
    {
        return new Scale(ScaleOperation.SCALE_CUSTOM, x, y, true);
    }

    /**
     * Stretches to the exact given size.
     * @param x the target width
     * @param y the target height
     * @return a new scale instance
     */
    public static Scale scaleToMatch(int x, int y)
    {
        return new Scale(ScaleOperation.SCALE_STRETCH, x, y, true);
    }

    public void calculateSrcRect(Dimension originalDimension, Set<Gravity> gravity, Rect srcRectOut)
    {
        switch (scaleOperation)
        {
            case SCALE_FIT_OUTSIDE:
                // Only fit outside with exactly {CENTER_VERTICAL, CENTER_HORIZONTAL} or {BOTTOM,
                // CENTER_HORIZONTAL} is handled. Every other operation or gravity set falls out of
                // the switch into the exception below.
                if (gravity.size() == 2 && gravity.contains(Gravity.CENTER_VERTICAL) && gravity.contains(Gravity.CENTER_HORIZONTAL))
                {
                    calculateSrcRect_fitOutSideCenter(originalDimension.getWidth(), originalDimension.getHeight(), (int) x, (int) y, srcRectOut);
                    return;
                }

                if (gravity.size() == 2 && gravity.contains(Gravity.BOTTOM) && gravity.contains(Gravity.CENTER_HORIZONTAL))
                {
                    calculateSrcRect_fitOutSideCenterBottom(originalDimension.getWidth(), originalDimension.getHeight(), (int) x, (int) y, srcRectOut);
                    return;
                }
        }
        throw new RuntimeException("unsupported combination " + scaleOperation + " + " + gravity);
    }


    private static void calculateSrcRect_fitOutSideCenter(int originalWidth, int originalHeight, int targetWidth, int targetHeight, Rect srcRectOut)
    {
        int width, left, height, top;

        float aspectRatio;
        float requestedAspectRatio;

        aspectRatio = (float) originalWidth / originalHeight;
        requestedAspectRatio = (float) targetWidth / targetHeight;
        // Example: 400x300 into 100x100 gives aspectRatio 1.333 and requested 1.0, so width = 400
        // * 0.75 = 300 and height 300. The rect is (50, 0, 350, 300).
        if (requestedAspectRatio < aspectRatio)
        {   // the requested ratio is less than the aspect ratio, so we have to crop x
            width = (int) (originalWidth * (requestedAspectRatio / aspectRatio));
            height = originalHeight;
        } else
        {   // the requested ratio is bigger or equal, so we have to crop y
            // This reduces to originalWidth * targetHeight / targetWidth, keeping the full width
            // at the target's ratio. Example: 300x400 into 100x100 gives height 300 and top 50.
            height = (int) (originalHeight * (targetHeight / (float) (targetWidth)) * aspectRatio);
            width = originalWidth;
        }
        srcRectOut.set(0, 0, width, height);
        left = originalWidth / 2 - width / 2;
        top = originalHeight / 2 - height / 2;
        srcRectOut.set(left, top, width + left, height + top);
    }

    private static void calculateSrcRect_fitOutSideCenterBottom(int originalWidth, int originalHeight, int targetWidth, int targetHeight, Rect srcRectOut)
    {
        int width, left, height, top;

        float aspectRatio;
        float requestedAspectRatio;

        aspectRatio = (float) originalWidth / originalHeight;
        requestedAspectRatio = (float) targetWidth / targetHeight;
        if (requestedAspectRatio < aspectRatio)
        {   // the requested ratio is less than the aspect ratio, so we have to crop x
            width = (int) (originalWidth * (requestedAspectRatio / aspectRatio));
            height = originalHeight;
        } else
        {   // the requested ratio is bigger or equal, so we have to crop y
            height = (int) (originalHeight * (targetHeight / (float) (targetWidth)) * aspectRatio);
            width = originalWidth;
        }
        srcRectOut.set(0, 0, width, height);
        left = originalWidth / 2 - width / 2;
        // The crop touches the bottom edge instead of being centered vertically. Example: 300x400
        // into 100x100 gives top 100 and rect (0, 100, 300, 400).
        top = originalHeight - height;
        srcRectOut.set(left, top, width + left, height + top);
    }


    /**
     * Apply the scale operator and get the new width and the new height as a result. If enlargement is not
     * allowed and both edges would grow, the original dimension is returned.
     *
     * @param original the original dimension
     * @return the scaled dimension
     */
    public Dimension apply(Dimension original)
    {
        int width;
        int height;

        switch (scaleOperation)
        {
            case SCALE_NONE:
                width = original.getWidth();
                height = original.getHeight();
                break;
            case SCALE_FIT_OUTSIDE:
                // x and y are truncated to int before fitting, and each product is truncated
                // toward zero.
                double scale = UtilMath.fitOutside(original.getWidth(), original.getHeight(), (int) x, (int) y);
                width = (int) (original.getWidth() * scale);
                height = (int) (original.getHeight() * scale);
                break;
            case SCALE_FIT_INSIDE:
                scale = UtilMath.fitInside(original.getWidth(), original.getHeight(), (float) x, (float) y);
                width = (int) (original.getWidth() * scale);
                height = (int) (original.getHeight() * scale);
                break;

            case SCALE_FIT_INSIDE_ROTATE:
                int longest = Math.max(original.getHeight(), original.getWidth());
                int shortest = Math.min(original.getHeight(), original.getWidth());
                // The larger requested edge is matched against the longer source edge and the
                // smaller against the shorter, so the result ignores orientation. x and y are
                // truncated to int first. Example: 300x400 with x 200 and y 100 gives min(0.5,
                // 0.333), so 100x133.
                float scale1 = (float) (int) Math.max(x, y) / longest;
                float scale2 = (float) (int) Math.min(x, y) / shortest;

                scale = Math.min(scale1, scale2);

                width = (int) (original.getWidth() * scale);
                height = (int) (original.getHeight() * scale);
                break;

            case SCALE_LONG_EDGE:
                longest = Math.max(original.getHeight(), original.getWidth());
                scale = x / (float) longest;

                width = (int) (original.getWidth() * scale);
                height = (int) (original.getHeight() * scale);
                break;

            case SCALE_SHORT_EDGE:
                shortest = Math.min(original.getHeight(), original.getWidth());
                scale = x / (float) shortest;

                width = (int) (original.getWidth() * scale);
                height = (int) (original.getHeight() * scale);
                break;

            case SCALE_MATCH_HEIGHT:
                // y is a double, so this is floating division. Example: 400x300 to height 150
                // gives scale 0.5 and 200x150; only the width is truncated.
                scale = y / original.getHeight();

                width = (int) (original.getWidth() * scale);
                height = (int) y;
                break;

            case SCALE_MATCH_WIDTH:
                scale = x / original.getWidth();

                width = (int) x;
                height = (int) (original.getHeight() * scale);
                break;

            case SCALE_MAXQUADRATIC:
                // The longer side ends at x. Example: 400x300 with x 100 gives min(0.25, 0.333) =
                // 0.25, so 100x75.
                scale1 = (float) x / original.getWidth();
                scale2 = (float) x / original.getHeight();

                scale = Math.min(scale1, scale2);

                width = (int) (original.getWidth() * scale);
                height = (int) (original.getHeight() * scale);
                break;

            case SCALE_PIXEL:
                int area = original.getHeight() * original.getWidth();
                scale1 = area / ((float) x);
                // Scales the area to at most x pixels. Example: 4000x3000 is 12,000,000 pixels;
                // with x 3,000,000, scale1 is 4 and s is 0.5, giving 2000x1500.
                double s = 1 / (float) Math.sqrt(scale1);

                width = (int) (original.getWidth() * s);
                height = (int) (original.getHeight() * s);
                break;

            case SCALE_BYTES_8888:
                // Four bytes per pixel, computed in int, so it wraps once width * height exceeds
                // Integer.MAX_VALUE / 4. Example: 2000x1500 is 12,000,000 bytes; with x 3,000,000,
                // s is 0.5, giving 1000x750.
                int bytes = original.getHeight() * original.getWidth() * 4;
                scale1 = bytes / ((float) x);
                s = 1 / (float) Math.sqrt(scale1);

                width = (int) (original.getWidth() * s);
                height = (int) (original.getHeight() * s);
                break;

            case SCALE_STRETCH:
                // stretch and do not preserve the aspect ratio
                height = (int) y;
                width = (int) x;
                break;
            case SCALE_CUSTOM:
                width = (int) (original.getWidth() * x);
                height = (int) (original.getHeight() * y);
                break;

            case SCALE_CONCAT:
                // The second operation receives the first one's result, so the order of a and b
                // matters.
                Dimension dimA = first.apply(original);
                Dimension dimB = second.apply(dimA);
                width = dimB.getWidth();
                height = dimB.getHeight();
                break;

            default:
                throw new RuntimeException("scaleMode is unkown " + scaleOperation);
        }

        // The clamp only triggers when both edges grow. If just one edge grows, the scaled size is
        // kept. A composite is always built with enlargement allowed, so it is never clamped here;
        // each part already checked its own flag.
        if (!enlargementAllowed && original.getWidth() < width && original.getHeight() < height)
        {
            width = original.getWidth();
            height = original.getHeight();
        }


        return new Dimension(width, height);
    }

    /**
     * Calculates the matrix which maps the source image into the destination, considering the scale operation
     * and the gravities of source and destination.
     *
     * @param matrix               receives the transformation
     * @param destinationRect      receives the covered rect in the destination
     * @param sourceDim            the images original pixel size
     * @param sourceGrav           the gravity within the source
     * @param destinationDimension the size of the destination
     * @param destinationGrav      the gravity within the destination
     */
    public void applicationMatrix(IMatrix matrix, RectF destinationRect, Dimension sourceDim, EnumSet<Gravity>
            sourceGrav, Dimension destinationDimension, EnumSet<Gravity> destinationGrav)
    {
        /*
        Scaling:
         */
        double sx = 1;
        double sy = 1;

        float wf;
        float hf;

        switch (scaleOperation)
        {
            case SCALE_NONE:
                // keep the original size
                wf = Math.min(destinationDimension.getWidth(), sourceDim.getWidth());
                hf = Math.min(destinationDimension.getHeight(), sourceDim.getHeight());
                break;
            case SCALE_FIT_INSIDE:
                // find the shortest edge
                sx = Math.min((float) x / sourceDim.getWidth(), (float) y / sourceDim.getHeight());

                wf = (float) Math.min(sourceDim.getWidth() * sx, x);
                hf = (float) Math.min(sourceDim.getHeight() * sx, y);
                sy = sx;
                break;
            case SCALE_FIT_OUTSIDE:
                sx = Math.max((float) x / sourceDim.getWidth(), (float) y / sourceDim.getHeight());

                // The scaled source exceeds the box on one axis here. Clamping makes wf and hf the
                // visible part only, and that part drives the unscaled size used for the source
                // gravity crop.
                wf = (float) Math.min(sourceDim.getWidth() * sx, x);
                hf = (float) Math.min(sourceDim.getHeight() * sx, y);
                sy = sx;
                break;
            case SCALE_MATCH_HEIGHT:
                sx = y / sourceDim.getHeight();
                sy = sx;

                wf = (float) (sourceDim.getWidth() * sx);
                hf = (float) y;
                break;
            case SCALE_MATCH_WIDTH:
                sx = x / sourceDim.getWidth();
                sy = sx;
                wf = (float) x;
                hf = (float) (sourceDim.getHeight() * sx);
                break;
            case SCALE_LONG_EDGE:
                float longestEdge = Math.max(sourceDim.getHeight(), sourceDim.getWidth());
                sx = x / longestEdge;
                sy = sx;

                wf = (float) (sourceDim.getWidth() * sx);
                hf = (float) (sourceDim.getHeight() * sx);

                break;
            case SCALE_SHORT_EDGE:
                float shortestEdge = Math.min(sourceDim.getHeight(), sourceDim.getWidth());
                sx = x / shortestEdge;
                sy = sx;

                wf = (float) (sourceDim.getWidth() * sx);
                hf = (float) (sourceDim.getHeight() * sx);

                break;
            case SCALE_MAXQUADRATIC:
                sx = Math.min((float) x / sourceDim.getWidth(), (float) x / sourceDim.getHeight());
                sy = sx;

                wf = (float) (sourceDim.getWidth() * sx);
                hf = (float) (sourceDim.getHeight() * sx);

                break;

            case SCALE_PIXEL:
                int area = sourceDim.getHeight() * sourceDim.getWidth();
                float scale = area / ((float) x);
                double s = 1 / (float) Math.sqrt(scale);
                sx = s;
                sy = s;

                wf = (float) (sourceDim.getWidth() * sx);
                hf = (float) (sourceDim.getHeight() * sx);

                break;

            case SCALE_BYTES_8888:
                int bytes = sourceDim.getHeight() * sourceDim.getWidth() * 4;
                scale = bytes / ((float) x);
                s = 1 / (float) Math.sqrt(scale);
                sx = s;
                sy = s;

                wf = (float) (sourceDim.getWidth() * sx);
                hf = (float) (sourceDim.getHeight() * sx);
                break;


            case SCALE_STRETCH:
                wf = (float) x;
                hf = (float) y;

                // Stretch derives an independent factor per axis from the target size.
                sx = wf / sourceDim.getWidth();
                sy = hf / sourceDim.getHeight();
                break;
            case SCALE_CUSTOM:
                sx = x;
                sy = y;
                wf = (float) (sourceDim.getWidth() * x);
                hf = (float) (sourceDim.getHeight() * y);
                break;
            default:
                throw new RuntimeException("scaleMode is unkown or not supported" + scaleOperation);
        }


        // dest offsets calculated with the scaled rect's extended size
        Vec2f sourceSize = new Vec2f(wf, hf);
        // source offsets are calculated with the unscaled rect's extended size
        Vec2f sourceSizeUnscaled = new Vec2f((float) (wf / sx), (float) (hf / sy));


        matrix.reset();

        /*
        Destination
         */
        Iterator<Gravity> destinationGravIt = destinationGrav.iterator();
        float tx = 0, ty = 0;
        // Gravities are taken in the set's iteration order. A later entry for the same axis
        // overwrites an earlier one, and an axis with no entry stays at 0, which is left or top.
        while (destinationGravIt.hasNext())
        {
            Gravity next = destinationGravIt.next();
            switch (next)
            {
                case NONE:
                    // do nothing
                    break;

                case TOP:
                    ty = 0;
                    break;

                case RIGHT:
                    tx = destinationDimension.getWidth() - sourceSize.getX();
                    break;

                case BOTTOM:
                    ty = destinationDimension.getHeight() - sourceSize.getY();
                    break;

                case LEFT:
                    tx = 0;
                    break;

                case CENTER_HORIZONTAL:
                    tx = (destinationDimension.getWidth() - sourceSize.getX()) / 2f;
                    break;

                case CENTER_VERTICAL:
                    ty = (destinationDimension.getHeight() - sourceSize.getY()) / 2f;
                    break;
                default:
                    throw new RuntimeException("unknown gravity " + next);
            }
        }

        // Matrix operations are pre-concatenated, so a source point meets them in reverse order.
        // The source gravity shift added last applies first, then this scale, then the destination
        // offset. Reordering the three calls changes the mapping.
        matrix.preTranslate(tx, ty);
        // The covered area in destination coordinates: the scaled size placed at the destination
        // offset.
        destinationRect.set(tx, ty, tx + sourceSize.getX(), ty + sourceSize.getY());
        matrix.preScale((float) sx, (float) sy);

        // transform the source coordinate rather than shifting the result
        Iterator<Gravity> sourceGravIt = sourceGrav.iterator();
        tx = 0;
        ty = 0;
        while (sourceGravIt.hasNext())
        {
            Gravity next = sourceGravIt.next();
            switch (next)
            {
                case NONE:
                    // do nothing
                    break;

                case TOP:
                    ty = 0;
                    break;

                case RIGHT:
                    tx = -(sourceDim.getWidth() - sourceSizeUnscaled.getX());
                    break;

                case BOTTOM:
                    ty = -(sourceDim.getHeight() - sourceSizeUnscaled.getY());
                    break;

                case LEFT:
                    tx = 0;
                    break;


                case CENTER_HORIZONTAL:
                    // Worked example for fit outside, source 400x300 into 100x100: sx = max(0.25,
                    // 0.333) = 0.333 and wf and hf are clamped to 100, so the unscaled visible
                    // size is 300x300. Then tx = -(400 - 300) / 2 = -50, the same left edge
                    // calculateSrcRect_fitOutSideCenter yields for this input.
                    tx = -(sourceDim.getWidth() - sourceSizeUnscaled.getX()) / 2f;
                    break;

                case CENTER_VERTICAL:
                    ty = -(sourceDim.getHeight() - sourceSizeUnscaled.getY()) / 2f;
                    break;

                default:
                    throw new RuntimeException("unknown gravity " + next);
            }
        }

        matrix.preTranslate(tx, ty);
    }


    MatrixAndRect applicationMatrix(IGraphics g, Dimension sourceDim, EnumSet<Gravity>
            sourceGrav, Dimension destinationDimension, EnumSet<Gravity> destinationGrav)
    {
        IMatrix matrix = g.createMatrix();
        RectF destinationRect = new RectF();
        applicationMatrix(matrix, destinationRect, sourceDim, sourceGrav, destinationDimension, destinationGrav);
        return new MatrixAndRect(matrix, destinationRect);
    }

    @Override
    public void hash(HashCalculator hash)
    {
        // Hashes mode rather than ordinal, so the value stays stable if constants are reordered.
        // first and second are null for plain operations.
        hash.update(scaleOperation.mode);
        hash.update(enlargementAllowed);
        hash.update(x);
        hash.update(y);
        hash.update(first);
        hash.update(second);
    }


    /**
     * This is stateless and immutable, make it a singleton
     *
     * @return the shared instance which does not scale
     */
    public static Scale none()
    {
        return NONE;
    }

    ScaleOperation getScaleOperation()
    {
        return scaleOperation;
    }

    boolean isEnlargementAllowed()
    {
        return enlargementAllowed;
    }

    double getX()
    {
        return x;
    }

    double getY()
    {
        return y;
    }

    @Override
    public String toString()
    {
        return String.format("Mode: %s x: %.2f y: %.2f", scaleOperation.name(), x, y);
    }


    /**
     * mode is the code used by hash and fromMode. It differs from the ordinal, since SCALE_NONE is
     * -1.
     */
    public enum ScaleOperation
    {

        /**
         * the object must not be scaled, just to translation
         */
        SCALE_NONE(-1),


        /**
         * defines a fit inside operation, which automatically calculates the scale factor.
         * X defines the max number of pixels in horizontal direction.
         * Y defines the max number of pixels in vertical direction.
         * The scale factor is the minimum (fit) of the calculated x and y scale factor.
         */
        SCALE_FIT_INSIDE(0),

        /**
         * stretch the image, preserving no aspect ratio at all
         */
        SCALE_STRETCH(1),

        /**
         * variant of fit inside, but uses the longest edge as the base
         */
        SCALE_LONG_EDGE(2),

        /**
         * variant of fit inside, but uses the shortest edge as the base
         */
        SCALE_SHORT_EDGE(3),

        /**
         * Interprets X as the maximum number of pixels for the image. so that WxH <= X
         */
        SCALE_PIXEL(4),

        SCALE_MAXQUADRATIC(5),

        /**
         * takes the X as the maximum and the Y as the minimum edge size and considering, that the object is
         * potentially rotated by 90 degree, we try find the optimal fit
         */
        SCALE_FIT_INSIDE_ROTATE(6),

        SCALE_BYTES_8888(7),

        /**
         * defines a fit outside operation, which automatically calculates the scale factor
         * X defines the max number of pixels in horizontal direction.
         * Y defines the max number of pixels in vertical direction.
         * The scale factor is the maximum (fit) of the calculated x and y scale factor.
         */
        SCALE_FIT_OUTSIDE(8),

        /**
         * manual scaling, multiplies the original width by X and the original height by Y
         */
        SCALE_CUSTOM(9),

        /**
         * scales to the height Y, preserving the aspect ratio
         */
        SCALE_MATCH_HEIGHT(10),

        SCALE_MATCH_WIDTH(11),

        /**
         * A composite operation
         */
        SCALE_CONCAT(12), ;


        /**
         * Cached because values() returns a new array on every call.
         */
        private static final ScaleOperation[] values = values();

        private final int mode;

        ScaleOperation(int mode)
        {
            this.mode = mode;
        }

        public int getMode()
        {
            return mode;
        }

        public static ScaleOperation fromMode(int modeV)
        {
            for (ScaleOperation o : values)
            {
                if (o.mode == modeV)
                {
                    return o;
                }

            }
            // An unknown mode gives null rather than an exception, so callers must check.
            return null;
        }

    }

    static public class MatrixAndRect
    {
        public IMatrix matrix;
        public RectF rect;

        public MatrixAndRect(IMatrix matrix, RectF rect)
        {
            this.matrix = matrix;
            this.rect = rect;
        }

    }

    ///////////////////////////////////
    //////////// JSON ////////////////
    /////////////////////////////////


    public JSONObject toJson()
    {
        JSONObject res = new JSONObject();
        // Stored by constant name. Renaming a constant makes older JSON unreadable, since valueOf
        // then throws IllegalArgumentException and fromJson returns null. Composites write x and y
        // as -1.
        res.put("o", scaleOperation.name());
        res.put("x", x);
        res.put("y", y);
        res.put("e", enlargementAllowed);
        if (first != null)
        {
            res.put("a", first.toJson());
        }

        if (second != null)
        {
            res.put("b", second.toJson());
        }

        return res;
    }

    @Nullable
    public static Scale fromJson(@Nullable JSONObject jsonObject)
    {
        // Null input yields null; missing "a" or "b" reaches here through the recursion.
        if (jsonObject == null)
        {
            return null;
        }

        try
        {
            ScaleOperation operation = ScaleOperation.valueOf(jsonObject.getString("o"));
            double x = jsonObject.getDouble("x");
            double y = jsonObject.getDouble("y");
            boolean enlallowed = jsonObject.getBoolean("e");

            JSONObject aJson = jsonObject.optJSONObject("a");
            JSONObject bJson = jsonObject.optJSONObject("b");

            Scale a = fromJson(aJson);
            Scale b = fromJson(bJson);

            if ((a != null || b != null || operation == ScaleOperation.SCALE_CONCAT) && (a == null || b == null))
            {
                LoggerFactory.getLogger(Scale.class).warn("unable to parse Scale from json, incomplete composite: {}", jsonObject);
                return null;
            }

            // Any nested a or b turns the result into a composite with the stored operation and
            // flag. The stored x and y are then ignored.
            if (a != null || b != null)
            {
                return new Scale(operation, a, b, enlallowed);
            }

            return new Scale(operation, x, y, enlallowed);
        } catch (JSONException | IllegalArgumentException e)
        {
            // A nested parse failure is logged and returns null inside its own call. The outer
            // call then rejects the whole composite.
            LoggerFactory.getLogger(Scale.class).warn("unable to parse Scale from json: {}", e);
            return null;
        }

    }
}
