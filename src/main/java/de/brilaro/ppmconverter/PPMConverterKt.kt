/*
 * Maps area types to and from MCF area names, and deletes directory trees recursively.
 */
@file:JvmName("PPMConverterKt")

package de.brilaro.ppmconverter

import de.brilaro.cewe.wdyppm.v1.AreaType

import java.io.File

/**
 * Types with no MCF counterpart map to an empty string.
 */
fun AreaType.convertToMCFType() =
    when (this) {
        AreaType.Html -> "textarea"
        AreaType.HtmlWithAddress -> ""
        AreaType.Image -> "imagearea"
        AreaType.Drawing -> "imagearea"
        AreaType.SVG -> "clipartarea"
        AreaType.SVGCalendarium -> ""
        AreaType.ProductionBackground -> ""
        else -> ""
    }

/**
 * Any unknown string falls back to Html. A round trip can change the type, for example Drawing
 * gives "imagearea", which comes back as Image.
 */
fun String.convertToAreaTypePPM(): AreaType {
    return when (this) {
        "imagearea" -> AreaType.Image
        "textarea" -> AreaType.Html
        "clipartarea" -> AreaType.SVG
        else -> AreaType.Html
    }
}

// Deletes the directory together with all of its contents
internal fun deleteDir(dir: File): Boolean {
    // Children are removed depth-first, and the first failure stops the walk, so part of the tree
    // may already be gone.
    if (dir.isDirectory) {
        val children = dir.list()
        for (child in children!!) {
            if (!deleteDir(File(dir, child))) return false
        }
    }
    return dir.delete()
}
