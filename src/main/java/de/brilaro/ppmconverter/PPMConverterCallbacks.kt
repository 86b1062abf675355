package de.brilaro.ppmconverter

import de.brilaro.cewe.cmp2.photos.upload.CMPPartialUpload
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import java.io.File

/**
 * A failure of the export of a project to mcf.
 */
sealed class PPMConverterException(message: String) : Exception(message) {
    class Export(message: String) : PPMConverterException(message)
}

/**
 * Supplies the html text and its styling of a text area (set by the app, read by the mcf export).
 */
fun interface AreaHtmlCallback {
    fun call(areaHtml: AreaHtml): AreaHtmlExportData
}

/**
 * Uploads an exported file (e.g. a drawing) to the photo cloud; null if the upload failed.
 */
fun interface PPMConverterCMPUploader {
    fun upload(file: File): CMPPartialUpload?
}

/**
 * Gives the photo cloud id of an image by the image's md5; null if it is not uploaded.
 */
fun interface PPMConverterPhotoIdProvider {
    fun getPhotoId(md5: String): String?
}
