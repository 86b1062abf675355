/*
 * Turns the drawing areas of a book project into PNG images, uploads them, and writes the XML for
 * each uploaded drawing. uploadDrawings walks every area, renders each readable drawing at a fixed
 * scale onto a bitmap, saves it under the export folder and collects the upload result by area id.
 * printDrawing then takes one such result for an area and prints an image area element that points
 * at the uploaded photo. Without PPMConverter.cmpUploader the map stays empty, and printDrawing
 * prints nothing when it is given no upload.
 */
package de.brilaro.ppmconverter.ppm2mcf

import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.skia.Canvas
import com.brilaro.wdg.skia.ImageBitmap

import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload
import de.brilaro.cewe.ppm.WDYPPM2Render
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.render.model.RDrawing
import de.brilaro.cewe.render.renderelements.RE_DrawingProduction
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDrawing
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.ppmconverter.PPMConverter
import de.brilaro.renreria.model.Drawing

import java.io.File
import java.io.PrintWriter

import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import std.Result
import std.datasource.DS

/**
 * Returns a map from area id to upload result; an area that fails at any step is left out, and the
 * loop goes on to the next area.
 */
fun CWProject<out ProjectDocumentBook>.uploadDrawings(folderPath: File): Map<String, CMPPartialUpload> {
    val drawingMap = mutableMapOf<String, CMPPartialUpload>()

    LoggerFactory.getLogger(MCFExporter::class.java).info("CMPUploader == ${PPMConverter.cmpUploader}")

    // With no uploader there is nowhere to send the images, so no area is rendered at all.
    if (PPMConverter.cmpUploader == null) {
        return emptyMap()
    }

    LoggerFactory.getLogger(MCFExporter::class.java).info("Converting Drawings to Images")
    model.get().eachArea { area ->
        if (area.type == AreaType.Drawing) {
            if (area.hasAbstraction(AreaDrawing::class.java)) {
                val areaDrawing = area.getAbstraction(AreaDrawing::class.java)
                val drawing = Drawing()
                // Reading into a fresh Drawing only tests that the stored drawing data parses; a
                // parse exception becomes false instead of propagating.
                val ok = DS.read(dsPool, areaDrawing.drawing) {
                    try {
                        drawing.readFromStream(it)
                        Result.ok(true)
                    } catch (e: Exception) {
                        Result.ok(false)
                    }
                }.get()
                // Each early exit returns true, the same value as the normal path at the end of
                // the lambda, so a skipped area does not change how eachArea continues.
                if (!ok) return@eachArea true
                try {

                    val wdyPPMDrawing = WDYPPM2Render.convert(areaDrawing) as RDrawing

                    // The first marker in the entangled-set namespace names the related area,
                    // which is converted into the render object passed to the renderer; a null id
                    // skips the area.
                    val setId = area.markers[Markers.Namespace.AREA_SET_ENTANGLED].iterator().next() as String?
                        ?: return@eachArea true
                    val renderObject = WDYPPM2Render.convert(this, model.get().getArea(setId))

                    LoggerFactory.getLogger(MCFExporter::class.java)
                        .info("Creating ImageBitmap (${wdyPPMDrawing.width}, ${wdyPPMDrawing.height})")

                    // A zero or negative size would give an empty bitmap, so such drawings are
                    // skipped.
                    if (wdyPPMDrawing.width <= 0 || wdyPPMDrawing.height <= 0) {
                        return@eachArea true
                    }

                    // scaled width is passed first, scaled height second
                    val scaledWidth = wdyPPMDrawing.width * 0.28352708f
                    // Example: a 1000×500 drawing gives createBitmap(284, 142), since 1000 ×
                    // 0.28352708 rounds to 284 and 500 × 0.28352708 rounds to 142.
                    val bitmap = ImageBitmap.createBitmap(scaledWidth.roundToInt(), (wdyPPMDrawing.height * 0.28352708f).roundToInt())
                    val c = Canvas(bitmap)
                    val renderer = RE_DrawingProduction()
                    // The renderer gets the same factor that sized the bitmap.
                    renderer.render(c, wdyPPMDrawing, 0.28352708f, renderObject, dsPool)
                    c.restore()
                    c.flush()

                    // The PNG goes into the data_mcf-Dateien subfolder and is named by area id, so
                    // each area gets its own file.
                    val exportFile = File(File(folderPath, "data_mcf-Dateien"), "${area.id}.drawing.png")
                    c.graphics.encodeFile(bitmap, exportFile, IGraphics.IImageFormat.PNG, 100)
                    LoggerFactory.getLogger(MCFExporter::class.java).info("Saving Drawing to : ${exportFile.absolutePath}")

                    // A null upload result leaves the area out of the map.
                    val partialUpload = PPMConverter.cmpUploader!!.upload(exportFile)
                    partialUpload?.let { pU ->
                        drawingMap[area.id] = pU
                    }
                } catch (e: Exception) {
                    // Any render, write or upload error is only printed, and the loop moves on to
                    // the next area.
                    e.printStackTrace()
                }
            }
        }
        return@eachArea true
    }
    return drawingMap
}

fun PrintWriter.printDrawing(
    area: Area,
    cmpPhoto: CMPPartialUpload?,
    resizeable: String,
    top: Int,
    left: Int
) {
    // Nothing is printed unless the area has a drawing abstraction and an upload exists.
    if (!area.hasAbstraction(AreaDrawing::class.java) || cmpPhoto == null) return

    val cmpPhotoWidth = cmpPhoto.width
    // The scale maps the uploaded image width onto the area width: an area 568 wide with an image
    // 284 wide gives 2.
    val ppmScale = (area.width) / cmpPhotoWidth

    val xmlBorder = getBorderXMLString(area)

    // Top and left are subtracted from the rounded area position, so the printed coordinates are
    // relative to them.
    println(
        """
                  <area isResizable="$resizeable" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${area.top.roundToInt() - top}" areatype="imagearea" height="${area.height.roundToInt()}" width="${area.width.roundToInt()}" left="${area.left.roundToInt() - left}">
                     $xmlBorder
                    """.trimIndent()
    )
    // The image refers to the upload by its id and sits at the area origin.
    println(
        """
                         <image safeContainerLocation="persistent" top="0"  filename="cewemyfoto:foto#${cmpPhoto.id}" scale="${ppmScale}" useABK="1" left="0">
                         </image>""".trimIndent()
    )
    println(
        """</area>"""
    )
}
