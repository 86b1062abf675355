/*
 * Extension helpers over the photo document model, mainly for drawing export. uploadDrawings walks
 * every area of the book and parses each drawing area. It renders the drawing with the area it is
 * entangled with into a PNG under the given folder, then passes the file to the converter's
 * uploader. The result maps drawing area ids to upload results, and an area that fails at any step
 * is left out of the map.
 */
package de.brilaro.ppmconverter.util

import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.IMatrix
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
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.Markers
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo
import de.brilaro.ppmconverter.PPMConverter
import de.brilaro.ppmconverter.ppm2mcf.MCFExporter
import de.brilaro.renreria.model.Drawing

import java.io.File
import java.io.InputStream

import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import std.ExceptionalFunction
import std.Function
import std.Result
import std.datasource.DS

val Area.size get(): FloatArray = sizeOf(width, height)

val Area.center get() = vectorOf(left + width / 2, top + height / 2)

val AreaImage.imageSkiaMatrix
    get(): IMatrix {
        // getImageMatrix fills the nine values, which are copied into the Skia matrix without
        // further change.
        val size = FloatArray(9)
        getImageMatrix(size)
        return size.toSkiaMatrix()
    }

/**
 * Returns the video properties belonging to a selected video area
 * @return video properties of area, null if none match its meta markers
 */
fun Area.getVideoProperties(): PropertiesVideo? {
    // Locks on the area while it reads the area's markers. Markers are searched in order, and for
    // each one every video property of the parent document is checked. The first property whose
    // areaSetMeta equals a marker is returned.
    synchronized(this) {
        if (markers.get(Markers.Namespace.AREA_SET_META).size  >= 1) {
            for (uuid in markers.get(Markers.Namespace.AREA_SET_META)) {
                for (property in parentDocument.getProperties(PropertiesVideo::class.java)) {
                    if (property.areaSetMeta == uuid) {
                        return property
                    }
                }

            }
        }
    }
    return null
}

fun CWProject<out ProjectDocumentBook>.uploadDrawings(folderPath: File): Map<String, CMPPartialUpload> {
    val drawingMap = mutableMapOf<String, CMPPartialUpload>()
    LoggerFactory.getLogger(MCFExporter::class.java).info("CMPUploader == " + PPMConverter.getCmpUploader())
    // Without an uploader, no area is rendered and an empty map is returned.
    if (PPMConverter.getCmpUploader() == null) return emptyMap()

    LoggerFactory.getLogger(MCFExporter::class.java).info("Converting Drawings to Images")
    @Suppress("UNCHECKED_CAST")
    (getModel().get() as ProjectDocumentBook).eachArea(object : Function<Boolean, Area> {
        override fun apply(it: Area): Boolean {
            if (it.type == AreaType.Drawing) { //render drawing area to png
                if (it.hasAbstraction(AreaDrawing::class.java)) {
                    val drawingArea = it.getAbstraction(AreaDrawing::class.java)
                    val drawing = Drawing()
                    // A stream that cannot be parsed yields ok(false) instead of an error, and the
                    // area is skipped.
                    val result = DS.read(
                        this@uploadDrawings.getDSPool(), drawingArea.drawing,
                        ExceptionalFunction<Result<Boolean, std.datasource.DSErr>, InputStream, java.io.IOException> { `in` ->
                            var res: Result<Boolean, std.datasource.DSErr>
                            try {
                                drawing.readFromStream(`in`)
                                res = Result.ok(true)
                            } catch (e: Exception) {
                                // ignore drawing that couldn't be read
                                res = Result.ok(false)
                            }
                            res
                        }).get() as Boolean
                    if (!result) {
                        // The callback returns true on every path, skips and failures included.
                        return true
                    }
                    try {
                        val ppmDrawing = WDYPPM2Render.convert(drawingArea) as RDrawing

                        // Only the first entangled id is used. An empty marker set makes next()
                        // throw, and the catch below absorbs that exception.
                        val areaSetId = it.markers[Markers.Namespace.AREA_SET_ENTANGLED].iterator().next()
                            ?: return true
                        val renderObject = WDYPPM2Render.convert(
                            this@uploadDrawings,
                            ((this@uploadDrawings.getModel().get() as ProjectDocumentBook).getArea(areaSetId))
                        )
                        LoggerFactory.getLogger(MCFExporter::class.java).info("Creating ImageBitmap (" + ppmDrawing.width + ", " + ppmDrawing.height + ")")
                        if (ppmDrawing.width <= 0 || ppmDrawing.height <= 0) return true
                        // The pixel size is the drawing size times the same factor later passed to
                        // render, rounded; e.g. a width of 1000 gives 283.52708, so the bitmap is
                        // 284 pixels wide. The check above keeps zero or negative sizes from
                        // reaching createBitmap.
                        val bitmap = ImageBitmap.createBitmap(
                            (ppmDrawing.width * 0.28352708f).roundToInt(),
                            (ppmDrawing.height * 0.28352708f).roundToInt()
                        )
                        val canvas = Canvas(bitmap)
                        RE_DrawingProduction().render(
                            canvas,
                            ppmDrawing,
                            0.28352708f,
                            renderObject,
                            this@uploadDrawings.getDSPool()
                        )
                        canvas.restore()
                        canvas.flush()
                        // The PNG file is named after the area id, which is also the key used in
                        // the map.
                        val exportFile = File(File(folderPath, "data_mcf-Dateien"), it.id + ".drawing.png")
                        canvas.graphics.encodeFile(bitmap, exportFile, IGraphics.IImageFormat.PNG, 100)

                        LoggerFactory.getLogger(MCFExporter::class.java).info("Saving Drawing to : " + exportFile.absolutePath)
                        // The uploader is read again here, and a null upload result leaves this
                        // area out of the map.
                        val cmpPartialUpload = PPMConverter.getCmpUploader()!!.upload(exportFile)
                        if (cmpPartialUpload == null) return true

                        drawingMap.put(it.id, cmpPartialUpload)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return true
        }
    })
    return drawingMap
}
