/*
 * Holds an area's HTML text with its alignment, font name, size and hex color.
 */
package de.brilaro.ppmconverter

data class AreaHtmlExportData(
    val html: String,
    val alignment: String,
    val fontName: String,
    val fontSize: String,
    val hexColor: String,
)
