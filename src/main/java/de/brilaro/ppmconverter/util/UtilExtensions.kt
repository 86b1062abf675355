package de.brilaro.ppmconverter.util

import com.brilaro.wdg.Dimension
import com.brilaro.wdg.IMatrix
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.ppmconverter.PPMConverter
import de.brilaro.ppmconverter.PPMConverterCMPUploader

/**
 * The uploader set by the app, or null; the getter form the util files call.
 */
fun PPMConverter.getCmpUploader(): PPMConverterCMPUploader? = cmpUploader

/**
 * Returns a float array containing the size, being [width, height], for integer sizes.
 */
fun sizeOf(width: Int, height: Int) = sizeOf(width.toFloat(), height.toFloat())

/** The x coordinate of a point or vector. */
fun getX(point: FloatArray) = point.x

/** The rotation of the matrix in degrees (see [IMatrix.rotation]). */
fun getRotation(matrix: IMatrix) = matrix.rotation

/** The scale of the matrix (see [IMatrix.scale]). */
fun getScale(matrix: IMatrix) = matrix.scale

fun getUnscaledTranslationX(matrix: IMatrix) = matrix.unscaledTranslationX

fun getUnscaledTranslationY(matrix: IMatrix) = matrix.unscaledTranslationY

/** The image matrix of the area image as a Skia matrix (see [AreaImage.imageSkiaMatrix]). */
fun getImageSkiaMatrix(areaImage: AreaImage) = areaImage.imageSkiaMatrix

/** The size of the area as [width, height]. */
fun Area.getSize() = size

/** The size of the dimension as [width, height]. */
fun Dimension.getSize() = size
