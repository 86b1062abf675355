/*
 * Writes the XML for one image area of a page to a PrintWriter, as an area element of type
 * imagearea placed relative to the given top/left origin. printImage produces one of three
 * outputs: nothing for a video-storage QR-code area, an empty image element for a video area or an
 * area without an image, or a full image element that references a photo id. For the full case,
 * the overlay name may supply a passepartout design element id and clipart colour settings. Any
 * image rotation is undone on the Skia matrix and the image is refitted, then scale and offsets
 * are read from that matrix.
 */
package de.brilaro.ppmconverter.ppm2mcf

import com.brilaro.wdg.UtilBitmap
import com.brilaro.wdg.skia.SkiaGraphics
import de.brilaro.cewe.ppm.AreaSubType
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.resources.designstyle.V2.model.DesignElement
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDecoration
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.ppmconverter.PPMConverter
import de.brilaro.ppmconverter.PPMConverterException
import de.brilaro.ppmconverter.util.fitMatrix
import de.brilaro.ppmconverter.util.getRotation
import de.brilaro.ppmconverter.util.getScale
import de.brilaro.ppmconverter.util.getUnscaledTranslationX
import de.brilaro.ppmconverter.util.getUnscaledTranslationY
import de.brilaro.ppmconverter.util.getSize
import de.brilaro.ppmconverter.util.getVideoProperties
import de.brilaro.ppmconverter.util.getImageSkiaMatrix
import std.datasource.VFS
import org.slf4j.LoggerFactory
import java.io.PrintWriter
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Prints an image to an <area>, if image is null a
 * default empty one is printed
 */
fun PrintWriter.printImage( project: CWProject<*>,
                            area: Area, resizeable: String, top: Int, left: Int
,lookupColorMappings: Map<String, Array<DesignElement.ColorMapping>>) {
    val areaImage: AreaImage
    // Every later step reads from areaImage, so a missing abstraction is reported as an export
    // error rather than written.
    if (!area.hasAbstraction(AreaImage::class.java)) {
        throw PPMConverterException.Export("Area has AreaType Image but no AreaImage Abstraction")
    }
    areaImage = area.getAbstraction(AreaImage::class.java)
    val segArea = areaImage.area
    val segSubType = segArea.markers.get(Markers.Namespace.AREA_SUBTYPE, AreaSubType::class.java)
    // This check runs before the border string is built, so such areas write nothing to the writer
    // at all.
    if (segSubType.has(AreaSubType.QR_CODE_FOR_VIDEO_STORAGE)) {
        //we can completely ignore this
        return
    }
    val borderString = getBorderXMLString(area)
    val videoProps = area.getVideoProperties()
    // Video areas keep their geometry and border but lose their content, giving the same output as
    // the no-image case below.
    if (videoProps != null) {
        LoggerFactory.getLogger(MCFExporter::class.java).info("ignoring video, replacing with empty image")
        // Coordinates are rounded and then shifted by the caller's origin; for example, area.top
        // 1234.6 with top 1000 gives top="235".
        println(
            """
                            <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${
                area.top.roundToInt() - top
            }" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${
                area.left.roundToInt() - left}">
                            $borderString
                              """.trimIndent()
        )
        println(
            """
                         <image />
                        """.trimIndent()
        )
        println("</area>")
        return
    }
    if (areaImage.image == null) {
        println(
            """
                  <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${
                area.top.roundToInt() - top
            }" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${
                area.left.roundToInt() - left}">
                     $borderString
                    """.trimIndent()
        )
        println(
            """
                         <image />
                        """.trimIndent()
        )
        println("</area>")
        return
    }
    val style = StringBuilder()
    var dElemID = ""
    var clipartConfig = ""
    if (area.hasAbstraction(AreaDecoration::class.java)) {
        val decoration = area.getAbstraction(AreaDecoration::class.java)
        if (decoration.overlay != null) {
            //get for now the passepartouts
            val passepartouts = decoration.overlay
            // The overlay's last segment is used only when it splits into exactly three underscore
            // parts; a name such as "123_x_frame.svg" gives id "123" and, because the third part
            // contains .svg, the clipart name "frame".
            val designElementID = passepartouts.lastSegment.split("_")
            if (designElementID.isNotEmpty()) {
                if (designElementID.size == 3) {
                    // style is added to the image tag's attributes and dElemID to the area body,
                    // but both appear only when a photo id is found.
                    style.append(" passepartoutDesignElementId=\"").append(designElementID[0]).append("\" ")
                    dElemID = "<designElementIDs passepartout=\"" + designElementID[0] + "\"/>"
                    if (designElementID[2].contains(".svg")) {
                        //then it is a clipart...
                        val svgName = designElementID[2].removeSuffix(".svg")
                        clipartConfig = getClipartConfiguration(lookupColorMappings, svgName, area)
                    }
                }
            }
        }
    }

    // The rotation, scale and translation of this matrix supply the image attributes written
    // below.
    val imageMatrix = getImageSkiaMatrix(areaImage)

    // A rotation smaller than 0.0001 in magnitude counts as none, and the matrix is then used
    // unchanged.
    if (abs(getRotation(imageMatrix)) > 0.0001f) {
        //rotate image back to get correct size of image
        imageMatrix.postRotate(-getRotation(imageMatrix), area.width / 2f, area.height / 2f)

        //fit the image
        var imgDim = UtilBitmap.getRotatedDimension( SkiaGraphics.getInstance(), project.dsPool,  areaImage.getId(),  VFS.getCache(), false).getOrThrow { RuntimeException(it.asException()) }

        // Rotating back around the area centre leaves an unrotated matrix, and fitting it to the
        // area with the image's rotated dimensions sets new scale and translation; a failed
        // dimension lookup is rethrown as a RuntimeException.
        imageMatrix.fitMatrix(area.getSize(), imgDim.getSize())
    }


    // The scale and the two translations are written as the image's scale, left and top
    // attributes.
    val scale = getScale(imageMatrix)
    val offsetX = getUnscaledTranslationX(imageMatrix)
    val offsetY = getUnscaledTranslationY(imageMatrix)

    // The photo id is looked up from the second-to-last segment of the image reference, and the
    // provider must be set before this call or the !! throws.
    val photoID =
        PPMConverter.cmpPhotoIdProvider!!.getPhotoId(areaImage.image.getSegment(areaImage.image.segmentCount - 2))
    // When there is no photo id, nothing is written for this area, unlike the empty-image cases
    // above.
    if (photoID != null) {
        println(
            """
                  <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${
                area.top.roundToInt() - top
            }" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${
                area.left.roundToInt() - left}">
                     $dElemID
                     $borderString
                    """.trimIndent()
        )
        println(
            """
                         <image safeContainerLocation="persistent" top="$offsetY"  filename="cewemyfoto:foto#$photoID" scale="$scale" useABK="1" left="$offsetX" $style >
                        $clipartConfig
                         </image>""".trimIndent()
        )
        println("</area>")
    }
}
