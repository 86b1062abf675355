/*
 * Pushes an image's inner content matrix back so that the element rectangle, mapped into content
 * space, lies wholly inside the content and leaves no empty space. The AreaImage overloads load a
 * matrix into a scratch matrix, use the area width and height as the element size and the view
 * size as the content size, then hand back the fitted values. The core overload first translates
 * each element corner back inside the content. If any corner still sticks out, it grows the matrix
 * in small steps and repeats the translations. Every method writes the same scratch fields, so one
 * instance serves one call at a time.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import android.support.annotation.Nullable;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.core.math.Vec2f;
import de.brilaro.wdg.android.AndroidGraphics;

/**
 * Modifies the inner content matrix of an {@link de.brilaro.cewe.wdyppm.v1.AreaImage} so that there will
 * be no empty space visible.
 */
public class UtilInnerMatrix
{


    /**
     * Shared point or vector buffer. innerMatrixMoveInside gets its coordinates by value before
     * reusing it, so callers refill it before each mapping.
     */
    private float[]                                 mTmpPointValues       = new float[2];
    private final RectF                             mTmpRectF             = new RectF();
    /**
     * Working matrix for the AreaImage overloads.
     */
    private final IMatrix                             mTmpMatrix1 = AndroidGraphics.getInstance().createMatrix();
    /**
     * Holds the inverse of the matrix being fitted, which maps element corners into content space;
     * it must be recomputed after each change of that matrix.
     */
    private final IMatrix                             mTmpMatrix2 = AndroidGraphics.getInstance().createMatrix();
    /**
     * Nine matrix values. fitMatrixR returns this array itself, so its contents change with the
     * next call on this instance.
     */
    private final float[]                           mTmpMatrixValuesA     = new float[9];

    /**
     * Fits the given values rather than the image's current matrix and stores the result on the
     * image; with a null view size the values are stored unchanged.
     */
    public void fitMatrix(AreaImage image,float[] matrix,@Nullable Dimension viewSize)
    {
        final IMatrix m=mTmpMatrix1;
        m.setValues(matrix);

        fitMatrix(m,image.getArea().getWidth(),image.getArea().getHeight(),viewSize);
        m.getValues(mTmpMatrixValuesA);
        image.setImageMatrix(mTmpMatrixValuesA);

    }
    public void fitMatrix(AreaImage image,@Nullable Dimension viewSize)
    {
        image.setImageMatrix(fitMatrixR(image, viewSize));

    }

    /**
     * Reads the image's current matrix, fits it and returns the fitted values without storing them
     * on the image.
     */
    public float[] fitMatrixR(AreaImage image, @Nullable Dimension viewSize)
    {
        final IMatrix m=mTmpMatrix1;
        image.getImageMatrix(mTmpMatrixValuesA);
        m.setValues(mTmpMatrixValuesA);

        fitMatrix(m,image.getArea().getWidth(),image.getArea().getHeight(),viewSize);
        m.getValues(mTmpMatrixValuesA);

        return mTmpMatrixValuesA;

    }

    /**
     * Idea is to modify matrix that there will be no empty space when displaying the real image content.
     * Therefore its required to know the element size (projected source size).
     * @param elemSize element width
     * @param elemSize2 element height
     * @param toFit may be null
     */
    public void fitMatrix(IMatrix mat, final float elemSize,final float elemSize2, @Nullable final Dimension toFit)
    {
        // Without a target size there is nothing to fit against, so the matrix is left as it was.
        if(toFit==null){return;}
        fitMatrix(mat,new Vec2f(elemSize,elemSize2),new Vec2f(toFit.getWidth(),toFit.getHeight()));
    }
    public void fitMatrix(IMatrix matOriginal, Vec2f size1,Vec2f size2)
    {
        final float elemSize=size1.getX();
        final float elemSize2=size1.getY();

        final float toFw=size2.getX();
        final float toFh=size2.getY();

        // Content rectangle in its own coordinates; every corner check compares against it.
        mTmpRectF.set(0,0,toFw,toFh);
        IMatrix matrix=matOriginal;
        // The inverse maps an element corner into content space: with a matrix that translates by
        // (10,0), the corner (0,0) maps to (-10,0), left of the rectangle.
        matrix.invert(mTmpMatrix2);
        mTmpPointValues[0]=0;
        mTmpPointValues[1]=0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        // A move changes the matrix, so the inverse is recomputed before the next corner is
        // mapped. In the example, the shift of -10 brings the matrix back to identity.
        if(innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            matrix.invert(mTmpMatrix2);
        }

        mTmpPointValues[0]=elemSize;
        mTmpPointValues[1]=0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if(innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            matrix.invert(mTmpMatrix2);
        }

        mTmpPointValues[0]=elemSize;
        mTmpPointValues[1]=elemSize2;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if(innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            matrix.invert(mTmpMatrix2);
        }

        mTmpPointValues[0]=0;
        mTmpPointValues[1]=elemSize2;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if(innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            matrix.invert(mTmpMatrix2);
        }

        // Correcting a later corner can push the first one out again, so it is checked once more.
        mTmpPointValues[0]=0;
        mTmpPointValues[1]=0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        //no invert needed here, since the final area check always executes matrix invert.
        innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1]);


        // Translation alone cannot help when the element maps to a larger span than the content,
        // so each pass scales by 1 percent around the element centre and moves the corners in
        // again. For example, an element of 200x200 over content of 100x100 with an identity
        // matrix needs about 70 passes, since 1.01 to the 70th is just over 2.
        if(innerMatrixCheckScale(matrix,elemSize,elemSize2))
        {
            //TODO smart algo?
            while(innerMatrixCheckScale(matrix, elemSize, elemSize2))
            {
                matrix.postScale(1.01f,1.01f,elemSize/2f,elemSize2/2f);

                // After scaling, the inverse is stale, so it is recomputed before corners are
                // mapped again.
                matrix.invert(mTmpMatrix2);
                mTmpPointValues[0]=0;
                mTmpPointValues[1]=0;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                if(innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
                    matrix.invert(mTmpMatrix2);
                }

                mTmpPointValues[0]=elemSize;
                mTmpPointValues[1]=0;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                if(innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
                    matrix.invert(mTmpMatrix2);
                }

                mTmpPointValues[0]=elemSize;
                mTmpPointValues[1]=elemSize2;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                if(innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
                    matrix.invert(mTmpMatrix2);
                }

                mTmpPointValues[0]=0;
                mTmpPointValues[1]=elemSize2;
                mTmpMatrix2.mapPoints(mTmpPointValues);
                // The loop condition inverts the matrix afresh, so no inverse is recomputed after
                // this last move.
                innerMatrixMoveInside(matrix,mTmpRectF,mTmpPointValues[0],mTmpPointValues[1]);
            }
        }
    }

    /**
     * Slack allowed only by isOutside, so a corner that sits on an edge up to rounding still
     * counts as inside when deciding whether to scale further.
     */
    private static final float INNER_MATRIX_INSIDE_TOLERANCE =0.1f;
    /**
     * Moves the content-space point (innerX, innerY) onto the nearest rectangle edge along each
     * axis where it lies outside. The offset is mapped to element space with mapVectors, which
     * ignores translation, and applied with postTranslate. For a corner at x = -10 under an
     * unscaled matrix, the offset becomes postTranslate(-10,0), which puts that corner at x = 0.
     * Returns whether the matrix changed.
     */
    private boolean innerMatrixMoveInside(IMatrix mat,RectF outer,float innerX,float innerY)
    {
        boolean changed=false;
        if(innerX<outer.left)
        {
            mTmpPointValues[0]=-outer.left+innerX;
            mTmpPointValues[1]=0;
            mat.mapVectors(mTmpPointValues);
            mat.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed=true;
        }

        if(innerY<outer.top)
        {
            mTmpPointValues[0]=0;
            mTmpPointValues[1]=-outer.top+innerY;
            mat.mapVectors(mTmpPointValues);
            mat.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed=true;
        }

        if(innerX>outer.right)
        {
            mTmpPointValues[0]=innerX-outer.right;
            mTmpPointValues[1]=0;
            mat.mapVectors(mTmpPointValues);
            mat.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed=true;
        }
        if(innerY>outer.bottom)
        {
            mTmpPointValues[0]=0;
            mTmpPointValues[1]=innerY-outer.bottom;
            mat.mapVectors(mTmpPointValues);
            mat.postTranslate(mTmpPointValues[0], mTmpPointValues[1]);
            changed=true;
        }
        return changed;
    }
    /**
     * Recomputes the inverse into the shared matrix and reports whether any of the four element
     * corners lies outside the content by more than the tolerance, stopping at the first one
     * found.
     */
    private boolean innerMatrixCheckScale(IMatrix mat,final float elemSize,final float elemSize2){
        mat.invert(mTmpMatrix2);
        mTmpPointValues[0]=0;
        mTmpPointValues[1]=0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if(isOutside(mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            return true;
        }
        mTmpPointValues[0]=elemSize;
        mTmpPointValues[1]=0;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if(isOutside(mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            return true;

        }
        mTmpPointValues[0]=elemSize;
        mTmpPointValues[1]=elemSize2;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if(isOutside(mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            return true;

        }
        mTmpPointValues[0]=0;
        mTmpPointValues[1]=elemSize2;
        mTmpMatrix2.mapPoints(mTmpPointValues);
        if(isOutside(mTmpRectF,mTmpPointValues[0],mTmpPointValues[1])){
            return true;

        }
        return false;
    }

    /**
     * Unlike innerMatrixMoveInside, this allows the tolerance on each side.
     */
    private boolean isOutside(RectF outer,float innerX,float innerY){
        if(innerX<outer.left- INNER_MATRIX_INSIDE_TOLERANCE){
            return true;
        }
        if(innerY<outer.top- INNER_MATRIX_INSIDE_TOLERANCE){
            return true;
        }
        if(innerX>outer.right+INNER_MATRIX_INSIDE_TOLERANCE){
            return true;
        }
        if(innerY>outer.bottom+INNER_MATRIX_INSIDE_TOLERANCE){
            return true;
        }
        return false;
    }

}
