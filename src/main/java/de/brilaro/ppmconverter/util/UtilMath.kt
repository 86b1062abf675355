package de.brilaro.ppmconverter.util

import com.brilaro.wdg.Dimension
import com.brilaro.wdg.IMatrix
import com.brilaro.wdg.skia.SkiaGraphics
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

// GETTER

/**
 * Returns the scaling factor <strong>for the x-axis</strong> of the [IMatrix].
 *
 * For further information, see [IMatrix.mapVector].
 */
val IMatrix.scale get(): Float {
    // This is the length of the mapped unit vector, so under rotation it stays the scale magnitude
    // while scaleX shrinks with the cosine.
    val xUnit = vectorOf(1f, 0f)
    val scaledXUnit = mapVector(xUnit)
    return scaledXUnit.vectorLength
}

/**
 * Returns the scaling factor <strong>for the x-axis</strong> of the [IMatrix].
 *
 * For further information, see [IMatrix.mapVector].
 */
val IMatrix.scaleX get(): Float {
    val xUnit = vectorOf(1f, 0f)
    val scaledXUnit = mapVector(xUnit)
    // Only the x component is returned. With a 90 degree rotation this is 0.
    return scaledXUnit.x
}

/**
 * Returns the scaling factor <strong>for the y-axis</strong> of the [IMatrix].
 *
 * For further information, see [IMatrix.mapVector].
 */
val IMatrix.scaleY get(): Float {
    val yUnit = vectorOf(0f, 1f)
    val scaledYUnit = mapVector(yUnit)
    return scaledYUnit.y
}

/**
 * Returns the x-axis translation of the [IMatrix].
 *
 * For further information, see [IMatrix.mapOrigin].
 */
val IMatrix.translationX get() = mapOrigin.x

/**
 * Returns the y-axis translation of the [IMatrix].
 *
 * For further information, see [IMatrix.mapOrigin].
 */
val IMatrix.translationY get() = mapOrigin.y

/**
 * Returns the x-axis translation of the [IMatrix], unscaled.
 *
 * Undefined when scale is zero or the [IMatrix] is not a pure scale/translation without any skew/rotation.
 *
 * @see translationX
 * @see scaleX
 */
val IMatrix.unscaledTranslationX get() = translationX / scaleX

/**
 * Returns the y-axis translation of the [IMatrix], unscaled.
 *
 * Undefined when scale is zero or the [IMatrix] is not a pure scale/translation without any skew/rotation.
 *
 * @see translationY
 * @see scaleY
 */
val IMatrix.unscaledTranslationY get() = translationY / scaleY

/**
 * Returns the coordinates of the origin when mapped via this matrix.
 *
 * In other terms, returns [translationX] and [translationY] as a float array [x, y].
 *
 * @see translationX
 * @see translationY
 */
val IMatrix.mapOrigin get() = mapPoint(pointOf(0f, 0f))

/**
 * Returns the rotation of the matrix, in degrees.
 */

val IMatrix.rotation
    get(): Float {
        // The result lies in [0, 360). A mapped x unit of (0, 1) gives 90 and (0, -1) gives 270. A
        // matrix that collapses the x unit to zero length gives 0.
        val mappedXUnitDirection = mapVector(vectorOf(1f, 0f))
        return angle(
            vectorOf(1f, 0f),
            mappedXUnitDirection
        )
    }


// MATRICES


/**
 * Apply a point to this [IMatrix] and return the result.
 */
fun IMatrix.mapPoint(point: FloatArray): FloatArray {
    val matrix = this
    return FloatArray(2).apply {
        matrix.mapPoints(this, point)
    }
}

/**
 * Apply a vector to this [IMatrix] and return the result.
 */
fun IMatrix.mapVector(vector: FloatArray): FloatArray {
    val matrix = this
    return FloatArray(2).apply {
        // Vectors are mapped without the translation part, which is why the scale and rotation
        // getters use mapVector rather than mapPoint.
        matrix.mapVectors(this, vector)
    }
}

/**
 * Returns an Skia [IMatrix] with the values of this array.
 * The matrix is not concatenated or otherwise modified.
 *
 * @see IMatrix
 */


fun FloatArray.toSkiaMatrix(): IMatrix {
    val matrix = SkiaGraphics.getInstance().createMatrix()
    // Expects the nine values in the layout that values returns.
    matrix.setValues(this)
    return matrix
}

/**
 * Returns the nine values of this [IMatrix].
 *
 * @see IMatrix
 */


val IMatrix.values get() = FloatArray(9).apply(this::getValues)


// POINTS AND VECTORS


// Points

/**
 * Returns a float array containing the coordinates of the Point, being [x, y].
 */
fun pointOf(
    x: Float,
    y: Float
) = floatArrayOf(x, y)

// Vectors

/**
 * Returns a float array containing the coordinates of the Vector, being [x, y].
 */
fun vectorOf(
    x: Float,
    y: Float
): FloatArray {
    return floatArrayOf(x, y)
}


/**
 * Points, vectors and sizes share these two-element arrays. x and width both read index 0, so any
 * array of at least two values fits.
 */
val FloatArray.x get() = this[0]

val FloatArray.y get() = this[1]

/**
 * Returns the length of the vector.
 */
val FloatArray.vectorLength get() = sqrt(x * x + y * y)


// OPERATIONS

/**
 * Returns the dot operator of [a] and [b].
 *
 * For angles, see [angle].
 */
fun dotProduct(
    a: FloatArray,
    b: FloatArray
) = a.x * b.x + a.y * b.y

/**
 * Returns the cross product operator of [a] and [b].
 */
fun crossProduct(
    a: FloatArray,
    b: FloatArray
) = a.x * b.y - b.x * a.y

/**
 * Returns the angle between [a] and [b].
 *
 * If either [a] or [b] have a length of zero, zero is returned.
 */
fun angle(
    a: FloatArray,
    b: FloatArray
): Float {
    // A zero-length input has no direction, and returning 0 here also avoids dividing by zero
    // below.
    if (a.vectorLength == 0f || b.vectorLength == 0f) return 0f

    val innerFactor = dotProduct(a, b) / (a.vectorLength * b.vectorLength)



    // Float rounding can push the ratio just past ±1, where acos returns NaN.
    val coercedFactor = innerFactor.coerceIn(-1f, 1f)

    val cosineAngle = acos(coercedFactor)

    // acos alone covers only 0..180. A negative cross product turns the angle into 360 minus it.
    // Example: a = (1, 0), b = (1, -1): acos gives 45, the cross product is -1, and the result is
    // 315.
    val negativeAngle = crossProduct(a, b) < 0



    val radians = if (negativeAngle) (2 * PI.toFloat() - cosineAngle) else cosineAngle

    return radians * 180 / PI.toFloat()
}


// SIZE


/**
 * Returns a float array containing the size of the Size, being [width, height].
 */
fun sizeOf(
    width: Float,
    height: Float
) = floatArrayOf(width, height)


/**
 * Returns the width of the Size or Dimension.
 */
val FloatArray.width get() = this[0]

/**
 * Returns the height of the Size or Dimension.
 */
val FloatArray.height get() = this[1]

/**
 * Returns the size of the [Dimension] as [width, height].
 */
val Dimension.size get() = sizeOf(width, height)
