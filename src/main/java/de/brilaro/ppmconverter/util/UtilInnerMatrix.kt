/*
 * Adjusts a matrix in place so that the four corners of an area, mapped back into image
 * coordinates through the matrix's inverse, lie inside the image rectangle. fitMatrix first moves
 * the matrix corner by corner. Then, while innerMatrixCheckScale still finds a corner outside, it
 * scales the matrix up by 1% around the area center and moves it again. Every change to the
 * receiver requires its inverse to be recomputed before the next corner is mapped.
 */
package de.brilaro.ppmconverter.util

import com.brilaro.wdg.IMatrix
import com.brilaro.wdg.RectF
import com.brilaro.wdg.skia.SkiaGraphics

/**
 * Slack in image units for corner tests, so that a corner sitting a rounding step past an edge
 * after a move counts as inside and the scale loop can stop.
 */
private const val INNER_MATRIX_INSIDE_TOLERANCE = .1f

/**
 * Moves the matrix so that the corners of the area lie inside the image.
 * While a corner is still outside, the matrix is scaled up by 1% around the area center
 * and moved inside again.
 */
fun IMatrix.fitMatrix(areaSize: FloatArray, imageSize: FloatArray) {
    val imgRect = RectF()
    imgRect.set(0f,0f,imageSize.width,imageSize.height)


    // m and mInverted are the same object, and each invert call writes the receiver's inverse into
    // it, so m maps area points into image coordinates.
    val m: IMatrix = SkiaGraphics.getInstance().createMatrix()
    var mInverted: IMatrix = m

    invert(mInverted)
    var boxCorner = pointOf(0f,0f)
    m.mapPoints(boxCorner)
    // A move changes the receiver, so the inverse is refreshed before the next corner is tested;
    // otherwise later corners would be checked against the old position.
    if (innerMatrixMoveInside(this,imgRect,boxCorner.x,boxCorner.y))
        invert(mInverted)

    boxCorner[0] = areaSize.width
    boxCorner[1] = 0f
    m.mapPoints(boxCorner)
    if (innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y))
        invert(mInverted)

    boxCorner[0] = areaSize.width
    boxCorner[1] = areaSize.height
    m.mapPoints(boxCorner)
    if (innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y))
        invert(mInverted)

    boxCorner[0] = 0f
    boxCorner[1] = areaSize.height
    m.mapPoints(boxCorner)
    if (innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y))
        invert(mInverted)

    // The first corner is tested again because moves made for the other corners can push it back
    // out.
    boxCorner[0] = 0f
    boxCorner[1] = 0f
    m.mapPoints(boxCorner)
    innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y)

    // Moving cannot help when the area's footprint is larger than the image, so each pass enlarges
    // the receiver by 1% and moves it again; e.g. a footprint 110 units wide over a 100 unit image
    // needs ten passes, since 1.01^10 is about 1.105.
    if (innerMatrixCheckScale(this, imgRect, areaSize)) {   //check if any corner is outside the image
        while (innerMatrixCheckScale(this, imgRect, areaSize)) {
            postScale(1.01f, 1.01f, areaSize.width / 2, areaSize.height / 2)// scale icon
            invert(mInverted)

            boxCorner[0] = 0f
            boxCorner[1] = 0f
            m.mapPoints(boxCorner)
            if (innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y))
                invert(mInverted)

            boxCorner[0] = areaSize.width
            boxCorner[1] = 0f
            m.mapPoints(boxCorner)
            if (innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y))
                invert(mInverted)

            boxCorner[0] = areaSize.width
            boxCorner[1] = areaSize.height
            m.mapPoints(boxCorner)
            if (innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y))
                invert(mInverted)

            boxCorner[0] = 0f
            boxCorner[1] = areaSize.height
            m.mapPoints(boxCorner)
            // No refresh follows this move; the loop condition computes its own inverse, and the
            // next pass inverts after scaling.
            innerMatrixMoveInside(this, imgRect, boxCorner.x, boxCorner.y)
        }
    }
}

/**
 * Takes a corner already in image coordinates and reports whether the matrix moved; each edge uses
 * the passed coordinates, so a corner outside on both axes is corrected on both in one call.
 */
private fun innerMatrixMoveInside(m: IMatrix, imgRect: RectF, boxCornerX: Float, boxCornerY: Float): Boolean {
    var changed = false
    val moveDelta = floatArrayOf(0f,0f)
    if (boxCornerX < imgRect.left) { //out left
        // mapVectors carries the overshoot into area units without translation; e.g. a corner at x
        // -5 under a pure scale of 2 gives -10, and postTranslate by -10 puts that corner exactly
        // on the left edge.
        moveDelta[0] = boxCornerX - imgRect.left
        moveDelta[1] = 0f
        m.mapVectors(moveDelta)
        m.postTranslate(moveDelta[0], moveDelta[1])
        changed = true
    }
    if (boxCornerY < imgRect.top) { //out up
        moveDelta[0] = 0f
        moveDelta[1] = boxCornerY - imgRect.top
        m.mapVectors(moveDelta)
        m.postTranslate(moveDelta[0], moveDelta[1])
        changed = true

    }
    if (boxCornerX > imgRect.right) { //out right
        moveDelta[0] = boxCornerX - imgRect.right
        moveDelta[1] = 0f
        m.mapVectors(moveDelta)
        m.postTranslate(moveDelta[0], moveDelta[1])
        changed = true
    }
    if (boxCornerY > imgRect.bottom) { //out down
        moveDelta[0] = 0f
        moveDelta[1] = boxCornerY - imgRect.bottom
        m.mapVectors(moveDelta)
        m.postTranslate(moveDelta[0], moveDelta[1])
        changed = true
    }
    return changed
}

/**
 * Returns true if one corner of the area is outside of the image
 */
private fun innerMatrixCheckScale(m: IMatrix, imgRect: RectF, areaSize: FloatArray): Boolean {
    val mInv: IMatrix = SkiaGraphics.getInstance().createMatrix()
    m.invert(mInv)

    var boxCorner = pointOf(0f,0f)
    mInv.mapPoints(boxCorner)
    if (isOutside(imgRect, boxCorner.x, boxCorner.y))
        return true

    boxCorner[0] = areaSize.width
    boxCorner[1] = 0f
    mInv.mapPoints(boxCorner)
    if (isOutside(imgRect, boxCorner.x, boxCorner.y))
        return true

    boxCorner[0] = areaSize.width
    boxCorner[1] = areaSize.height
    mInv.mapPoints(boxCorner)
    if (isOutside(imgRect, boxCorner.x, boxCorner.y))
        return true

    boxCorner[0] = 0f
    boxCorner[1] = areaSize.height
    mInv.mapPoints(boxCorner)
    if (isOutside(imgRect, boxCorner.x, boxCorner.y))
        return true
    return false
}

private fun isOutside(rect: RectF, x: Float, y: Float): Boolean {
    if (x < rect.left - INNER_MATRIX_INSIDE_TOLERANCE)
        return true
    if (y < rect.top - INNER_MATRIX_INSIDE_TOLERANCE)
        return true
    if (x > rect.right + INNER_MATRIX_INSIDE_TOLERANCE)
        return true
    if (y > rect.bottom + INNER_MATRIX_INSIDE_TOLERANCE)
        return true
    return false
}
