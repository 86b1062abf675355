/*
 * Writes one text area of a book as XML, filling in the text, font and colours from an HTML
 * callback. printHtml needs the area's HTML abstraction and prints nothing when the area also
 * carries a drawing. Otherwise it prints the area tag, its border, the text block and the closing
 * tag, in that order.
 */
package de.brilaro.ppmconverter.ppm2mcf

import com.brilaro.wdg.Color

import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaDrawing
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import de.brilaro.ppmconverter.AreaHtmlCallback
import de.brilaro.ppmconverter.PPMConverterException
import de.brilaro.ppmconverter.convertToMCFType

import java.io.PrintWriter

import kotlin.math.roundToInt

fun PrintWriter.printHtml(
    area: Area,
    resizeable: String,
    top: Int,
    left: Int,
    areaHtmlCallback: AreaHtmlCallback
) {
    if (!area.hasAbstraction(AreaHtml::class.java)) {
        // A missing HTML abstraction aborts the export with an exception instead of being skipped.
        throw PPMConverterException.Export("Area with AreaType Html has no AreaHtml abstraction")
    }
    if (area.hasAbstraction(AreaDrawing::class.java)) {
        return
    }

    val areaHtml = area.getAbstraction(AreaHtml::class.java)
    val htmlData = areaHtmlCallback.call(areaHtml)
    val font = "${htmlData.fontName},${htmlData.fontSize},-1,5,75,0,0,0,0,0"
    val bgColor = areaHtml.backgroundColor

    // The background colour is written as #AARRGGBB with two hex digits per channel: alpha 255,
    // red 16, green 0, blue 171 give #ff1000ab.
    val alpha = String.format("%02x", Color.alpha(bgColor))
    val red = String.format("%02x", Color.red(bgColor))
    val green = String.format("%02x", Color.green(bgColor))
    val blue = String.format("%02x", Color.blue(bgColor))
    val platformColor = "#" + alpha + red + green + blue

    // Masking prints the colour as an unsigned 32-bit number, so an ARGB value of -1 becomes
    // 4294967295.
    val bgColorInt = (bgColor.toLong() and 0xFFFFFFFFL).toString()

    val xmlBorder = getBorderXMLString(area)

    println(
        """
                  <area isResizable="$resizeable" backgroundcolor="${bgColorInt}" rotation="${area.rotation}" zposition="${area.z}" alpha="1" top="${area.top.roundToInt() - top}" areatype="${area.type.convertToMCFType()}" height="${area.height}" width="${area.width}" left="${area.left - left}">
                     $xmlBorder
                    """.trimIndent()
    )
    // Spine text is flagged when ceweTag is spine, and a null tag falls back to content; spaces
    // right after a closing angle bracket are dropped from the HTML.
    println(
        """<text isSpineText="${if (areaHtml.ceweTag == "spine") 1 else 0}" applySpotColor="0" areaTextType="${areaHtml.ceweTag ?: "content"}">
                            <![CDATA[${htmlData.html.replace("> ", ">").trim()}]]>
                            <outline width="1" enabled="0"/>
                            <textFormat Alignment="${htmlData.alignment}" VerticalIndentMargin="50" foregroundColor="${htmlData.hexColor}" font="$font" IndentMargin="0" backgroundColor="${platformColor}" hasOutline="0" />
                            </text>
                        """.trimMargin()

    )
    println(
        """</area>"""
    )
}
